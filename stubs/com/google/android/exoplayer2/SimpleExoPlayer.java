// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a plain player
// that renders and decodes nothing.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final DefaultTrackSelector trackSelector;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    SimpleExoPlayer(Context context, DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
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
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public Timeline getCurrentTimeline() {
        throw new UnsupportedOperationException("TODO issue 4");
    }

    @Override
    public int getCurrentWindowIndex() {
        throw new UnsupportedOperationException("TODO issue 4");
    }

    public void prepare(MediaSource mediaSource) {
        throw new UnsupportedOperationException("TODO issue 4");
    }

    public void retry() {
        throw new UnsupportedOperationException("TODO issue 4");
    }

    public void seekTo(long positionMs) {
        throw new UnsupportedOperationException("TODO issue 4");
    }

    public void seekToDefaultPosition(int windowIndex) {
        throw new UnsupportedOperationException("TODO issue 4");
    }

    public void stop(boolean reset) {
        throw new UnsupportedOperationException("TODO issue 4");
    }

    public void release() {
        listeners.clear();
    }

    public Format getVideoFormat() {
        return null;
    }

    public long getDuration() {
        return C.TIME_UNSET;
    }

    public long getCurrentPosition() {
        throw new UnsupportedOperationException("TODO issue 4");
    }

    public int getBufferedPercentage() {
        throw new UnsupportedOperationException("TODO issue 4");
    }
}
