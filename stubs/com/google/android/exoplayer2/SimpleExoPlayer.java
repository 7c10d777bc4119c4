// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a plain player
// that renders and decodes nothing. Preparing opens the current window's URI through the source's
// data source factory on a background thread; listeners are told on the player's looper.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.UriMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final DefaultTrackSelector trackSelector;
    private final Handler handler;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private MediaSource mediaSource;
    private int windowIndex;
    private MediaSource windowSource;
    /** The position when the clock last started or stopped moving it, and when that was. */
    private long positionMs;
    private long positionSince;
    /** Counts loads, so a load that finishes after a newer one, a stop or a release is dropped. */
    private int loads;

    SimpleExoPlayer(Context context, DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            positionSince = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public Timeline getCurrentTimeline() {
        int windows = mediaSource == null ? 0
                : mediaSource instanceof ConcatenatingMediaSource ? ((ConcatenatingMediaSource) mediaSource).getSize() : 1;
        return new Timeline(windows);
    }

    /** Follows the playing window's source when sources are added or removed before it. */
    @Override
    public int getCurrentWindowIndex() {
        if (mediaSource instanceof ConcatenatingMediaSource) {
            ConcatenatingMediaSource playlist = (ConcatenatingMediaSource) mediaSource;
            for (int i = 0; i < playlist.getSize(); i++) {
                if (playlist.getMediaSource(i) == windowSource) {
                    windowIndex = i;
                }
            }
        }
        return windowIndex;
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        setWindow(0);
        setPosition(0);
        load();
    }

    /** Loads the current window again after an error or a stop that kept the source. */
    public void retry() {
        if (mediaSource != null && playbackState == STATE_IDLE) {
            load();
        }
    }

    public void seekTo(long positionMs) {
        setPosition(positionMs);
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
    }

    public void seekToDefaultPosition(int windowIndex) {
        setWindow(windowIndex);
        seekTo(0);
        if (playbackState != STATE_IDLE) {
            load();
        }
    }

    public void stop(boolean reset) {
        loads++;
        if (reset) {
            mediaSource = null;
            setWindow(0);
            setPosition(0);
        }
        setState(STATE_IDLE);
    }

    public void release() {
        loads++;
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    public Format getVideoFormat() {
        return null;
    }

    public long getDuration() {
        return C.TIME_UNSET;
    }

    public long getCurrentPosition() {
        boolean moving = playWhenReady && playbackState == STATE_READY;
        return positionMs + (moving ? SystemClock.elapsedRealtime() - positionSince : 0);
    }

    /** The duration is unknown, so nothing counts as buffered. */
    public int getBufferedPercentage() {
        return 0;
    }

    private void setWindow(int windowIndex) {
        this.windowIndex = windowIndex;
        windowSource = mediaSource instanceof ConcatenatingMediaSource
                ? ((ConcatenatingMediaSource) mediaSource).getMediaSource(windowIndex) : mediaSource;
    }

    private void setPosition(long positionMs) {
        this.positionMs = positionMs;
        positionSince = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        if (playbackState != state) {
            positionMs = getCurrentPosition();
            positionSince = SystemClock.elapsedRealtime();
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** Goes to buffering and opens the current window's URI off this thread; ready or error follows. */
    private void load() {
        int load = ++loads;
        MediaSource source = windowSource;
        setState(STATE_BUFFERING);
        Thread thread = new Thread(() -> {
            ExoPlaybackException error = null;
            try {
                open(source);
            } catch (IOException e) {
                error = ExoPlaybackException.createForSource(e);
            } catch (RuntimeException e) {
                error = ExoPlaybackException.createForUnexpected(e);
            }
            ExoPlaybackException result = error;
            handler.post(() -> loaded(load, result));
        }, "player-load");
        thread.setDaemon(true);
        thread.start();
    }

    private void loaded(int load, ExoPlaybackException error) {
        if (load != loads) {
            return;
        }
        if (error == null) {
            Timeline timeline = getCurrentTimeline();
            for (EventListener listener : listeners) {
                listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_PREPARED);
            }
            setState(STATE_READY);
            return;
        }
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    /** Opens the source's URI and reads its first bytes, as an extractor sniffing the format would. */
    private static void open(MediaSource source) throws IOException {
        Uri uri = ((UriMediaSource) source).uri;
        DataSource.Factory factory = ((UriMediaSource) source).dataSourceFactory;
        DataSource dataSource = factory.createDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            dataSource.read(new byte[4096], 0, 4096);
        } finally {
            dataSource.close();
        }
    }
}
