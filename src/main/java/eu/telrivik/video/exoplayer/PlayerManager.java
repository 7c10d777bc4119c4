package eu.telrivik.video.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ShuffleOrder;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a SimpleExoPlayer fed with a concatenated source built from a VideoSource list. It turns
 * player events into Listener callbacks and holds the wake and Wi-Fi locks only while playing.
 */
public class PlayerManager implements Player.EventListener {

    private static final Logger log = LoggerFactory.getLogger(PlayerManager.class);
    /**
     * Shared by all instances. It is passed to the player and to media data sources, but not to
     * manifest loaders.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * Listener provides callback methods for events happened in the player
     */
    public interface Listener {
        /**
         * Fired when {@link #prepare} or {@link #retry} was called
         */
        void onLoadStarted();

        /**
         * Fired when the stream is prepared and playback will start soon
         *
         * @param duration common stream duration in milliseconds
         */
        void onLoaded(double duration, double position, int videoWidth, int videoHeight);

        /**
         * Fired when the player is released
         */
        void onReleased();

        /**
         * Fired every second during playing stream to notify about the state change
         *
         * @param position         current position in milliseconds
         * @param bufferedPosition currently buffered milliseconds
         * @param duration         common duration of the stream in milliseconds
         */
        void onProgress(long position, long bufferedPosition, long duration);

        /**
         * Fired when the playing state changes
         *
         * @param isPlaying is the player playing
         */
        void onPlayStateChanged(boolean isPlaying);

        /**
         * Fired when playback of a window or of the whole playlist ends
         *
         * @param nextWindowIndex index of the window that playback moves on to, or C.INDEX_UNSET if the whole playlist has been ended
         */
        void onEnd(int nextWindowIndex);

        /**
         * Fired when an error occurs.
         *
         * @param error exception which is the cause of the error state
         */
        void onError(Exception error);
    }

    private final Context context;
    private final PowerManager.WakeLock wakeLock;
    private final WifiManager.WifiLock wifiLock;
    private final SimpleExoPlayer player;
    private final DefaultTrackSelector trackSelector;
    private List<VideoSource> sources;
    private MediaSource mediaSource;

    private boolean loadStarted = false;
    private boolean hasError = false;
    /**
     * C.INDEX_UNSET means no playlist is active or the playlist has ended. prepare sets it to 0,
     * and it keeps onEnd from firing again after the end.
     */
    private int currentWindow = C.INDEX_UNSET;
    private boolean isPlayingFlag = false;
    private Listener listener;
    /**
     * Bound to the looper of the constructing thread, so the manager must be created on a thread
     * that has one.
     */
    private final Handler progressHandler = new ProgressHandler(this);

    public PlayerManager(Context context) {
        this.context = context;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Seduo::PlayerManagerWakeLockTag");
        // Not reference counted, so one release frees the lock however many times it was acquired.
        // The isHeld checks rely on this.
        wakeLock.setReferenceCounted(false);

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Seduo::PlayerManagerWifiLockTag");
        wifiLock.setReferenceCounted(false);

        @SuppressWarnings("deprecation") RenderersFactory rendererFactory = new DefaultRenderersFactory(context);

        trackSelector = new DefaultTrackSelector();

        // No DRM session manager is passed.
        player = ExoPlayerFactory.newSimpleInstance(context, rendererFactory, trackSelector, new DefaultLoadControl(), null, BANDWIDTH_METER);
        player.addListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * Release the player and its callbacks, wake locks is released
     */
    public void release() {
        // The player is released first, then the locks, and the listener is told last. The
        // listener itself is kept.
        player.release();
        if (wakeLock.isHeld()) {
            wakeLock.release();
            log.info("ExoPlayer released, wakeLock released");
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
            log.info("ExoPlayer released, wifiLock released");
        }
        if (listener != null) {
            listener.onReleased();
        }
    }

    /**
     * Checks that {@link #prepare} was called before
     */
    public boolean isPrepared() {
        // Stays true after prepare even if loading later fails.
        return sources != null;
    }

    /**
     * Prepares the player with video sources.
     * This method should be called (in the thread of the UI considered as the main one) before playback starts
     *
     * @param sources list of one or more video sources for this stream
     */
    public void prepare(List<VideoSource> sources) {
        hasError = false;
        // Must be set before buildMediaSource, which reads this field.
        this.sources = sources;
        mediaSource = buildMediaSource();
        player.prepare(mediaSource);
        currentWindow = 0;
        // Makes the next STATE_READY report onLoaded exactly once.
        loadStarted = true;
        if (listener != null) {
            listener.onLoadStarted();
        }
    }

    /**
     * Re-prepares the player.
     * If fired after player has been paused to errors, it'll try to continue playback
     */
    public void retry() {
        // Sources, media source and currentWindow are kept; only the failed load is retried.
        hasError = false;
        player.retry();
        loadStarted = true;
        if (listener != null) {
            listener.onLoadStarted();
        }
    }

    /**
     * Currently playing video source
     */
    public VideoSource getCurrentVideoSource() {
        // Window indices match list indices because sources and the concatenated source are
        // changed together. Throws NullPointerException before prepare.
        return sources.get(player.getCurrentWindowIndex());
    }

    /**
     * Metadata of the currently playing video source
     */
    public VideoSourceMetadata getCurrentVideoSourceMetadata() {
        return getCurrentVideoSource().getMetadata();
    }

    /**
     * Add sources to the currently playing stream. Requires ConcatenatingMediaSource as a root of the created player manager
     */
    public void addVideoSources(int index, List<VideoSource> videoSources) {
        // prepare always builds a ConcatenatingMediaSource, so this only throws before prepare,
        // when mediaSource is null.
        if (!(mediaSource instanceof ConcatenatingMediaSource))
            throw new IllegalStateException("Cannot add sources to player when it's media source is not ConcatenatingMediaSource");

        ConcatenatingMediaSource concatenatingMediaSource = (ConcatenatingMediaSource) mediaSource;
        concatenatingMediaSource.addMediaSources(index, buildMediaSourceFromVideoSources(videoSources));

        // The list passed to prepare must be mutable. It is kept in the same order as the
        // concatenated source.
        sources.addAll(index, videoSources);
    }

    /**
     * Remove sources from the currently playing stream. Requires ConcatenatingMediaSource as a root of the created player manager
     */
    public void removeVideoSources(int fromIndex, int toIndex) {
        if (!(mediaSource instanceof ConcatenatingMediaSource))
            throw new IllegalStateException("Cannot remove sources to player when it's media source is not ConcatenatingMediaSource");

        ConcatenatingMediaSource concatenatingMediaSource = (ConcatenatingMediaSource) mediaSource;
        // A negative toIndex means up to the end. For example, with 5 sources, (2, -1) removes
        // windows 2 to 4.
        if (toIndex < 0) toIndex = concatenatingMediaSource.getSize();
        concatenatingMediaSource.removeMediaSourceRange(fromIndex, toIndex);

        sources.subList(fromIndex, toIndex).clear();
    }

    /**
     * By calling this method from the UI thread the seek to the selected source in
     * the multiple-source stream will be made
     *
     * @param index selected source number in the stream, starting in index 0
     */
    public void seekToWindow(int index) {
        // Only the upper bound is checked; a negative index is left to the player.
        if (index >= player.getCurrentTimeline().getWindowCount()) throw new IndexOutOfBoundsException();
        // Leave the error state first so the seek can start loading.
        if (hasError) retry();
        player.seekToDefaultPosition(index);
    }

    /**
     * Run the playback
     */
    public void startPlayback() {
        if (!player.getPlayWhenReady()) player.setPlayWhenReady(true);
    }

    /**
     * Pause the playback
     */
    public void pausePlayback() {
        if (player.getPlayWhenReady()) player.setPlayWhenReady(false);
    }

    /**
     * Seeks to the selected position
     *
     * @param position position to seek to in milliseconds
     */
    public void seekToPosition(long position) {
        player.seekTo(position);
    }

    public void stop(boolean reset) {
        player.stop(reset);
    }

    /**
     * Set max video resolution which could be played by player
     */
    public void setMaxVideoResolution(int maxVideoWidth, int maxVideoHeight) {
        // A negative value means no limit. For example, (1280, -1) caps only the width.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setMaxVideoSize(maxVideoWidth < 0 ? Integer.MAX_VALUE : maxVideoWidth, maxVideoHeight < 0 ? Integer.MAX_VALUE : maxVideoHeight));
    }

    /**
     * Check if the player is in a playing state
     */
    public boolean isPlaying() {
        // Paused, idle or ended states give false even while playWhenReady is set.
        return player != null && player.getPlayWhenReady() && (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING);
    }

    private MediaSource buildMediaSource() {
        MediaSource[] mediaSources = new MediaSource[sources.size()];
        for (int i = 0; i < sources.size(); i++) {
            mediaSources[i] = buildMediaSourceForVideoSource(sources.get(i));
        }
        // Not atomic, so single windows can be seeked. Lazy preparation prepares each child only
        // when needed. The shuffle order starts empty and grows as sources are added.
        return new ConcatenatingMediaSource(false, true, new ShuffleOrder.DefaultShuffleOrder(0), mediaSources);
    }

    private List<MediaSource> buildMediaSourceFromVideoSources(List<VideoSource> videoSources) {
        List<MediaSource> mediaSources = new ArrayList<>(videoSources.size());
        for (VideoSource videoSource : videoSources) {
            mediaSources.add(buildMediaSourceForVideoSource(videoSource));
        }
        return mediaSources;
    }

    @SuppressWarnings("ConstantConditions")
    private MediaSource buildMediaSourceForVideoSource(VideoSource videoSource) {
        Uri uri = videoSource.getUri();
        // An explicit extension wins over the URI's last path segment. For example, "m3u8" becomes
        // ".m3u8" and is inferred as HLS.
        int type = Util.inferContentType(!TextUtils.isEmpty(videoSource.getExtension()) ? "." + videoSource.getExtension() : uri.getLastPathSegment());
        // Media data uses the bandwidth meter. Manifest loads below pass false, so they are not
        // counted in the estimate.
        DataSource.Factory dataSourceFactory = buildDataSourceFactory(uri, videoSource.getHeaders(), true);
        switch (type) {
            case C.TYPE_SS: {
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(dataSourceFactory),
                        buildDataSourceFactory(uri, videoSource.getHeaders(), false))
                        .setManifestParser(new FilteringManifestParser<>(new SsManifestParser(), getOfflineStreamKeys(uri)))
                        .createMediaSource(uri);
            }
            case C.TYPE_DASH: {
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(dataSourceFactory),
                        buildDataSourceFactory(uri, videoSource.getHeaders(), false))
                        .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), getOfflineStreamKeys(uri)))
                        .createMediaSource(uri);
            }
            case C.TYPE_HLS: {
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory(getOfflineStreamKeys(uri)))
                        .createMediaSource(uri);
            }
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default: {
                // Any content type without a branch above fails here when the source is built.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private List<StreamKey> getOfflineStreamKeys(Uri uri) {
        return DataSourceUtil.getOfflineStreamKeys(uri);
    }

    private DataSource.Factory buildDataSourceFactory(Uri uri, Map<String, String> headers, boolean useBandwidthMeter) {
        return DataSourceUtil.getDefaultDataSourceFactory(context, uri, useBandwidthMeter ? BANDWIDTH_METER : null, headers);
    }

    private void videoLoaded() {
        // onLoaded fires once per prepare or retry, not on every later STATE_READY after a seek or
        // rebuffer.
        if (!loadStarted) return;
        loadStarted = false;
        if (listener != null) {
            int width = 0;
            // Stays 0x0 when there is no video format, e.g. audio-only content.
            int height = 0;
            Format videoFormat = player.getVideoFormat();
            if (videoFormat != null) {
                width = videoFormat.width;
                height = videoFormat.height;
            }
            listener.onLoaded(player.getDuration(), player.getCurrentPosition(), width, height);
            listener.onPlayStateChanged(isPlaying());
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_READY: {
                videoLoaded();
                break;
            }
            case Player.STATE_ENDED: {
                // onEnd(C.INDEX_UNSET) fires once for the whole playlist. The reset suppresses
                // repeats until the next prepare.
                if (listener != null && currentWindow != C.INDEX_UNSET) listener.onEnd(C.INDEX_UNSET);
                currentWindow = C.INDEX_UNSET;
                break;
            }
        }

        boolean isPlaying = isPlaying();
        // Reported only on change. videoLoaded may already have reported the same state.
        if (isPlaying != isPlayingFlag && listener != null) listener.onPlayStateChanged(isPlaying);
        isPlayingFlag = isPlaying;

        if (isPlaying) {
            // Starts the one-second progress loop, which stops by itself once playback is no
            // longer ready and playing. A pending tick is dropped first, so only one loop runs.
            progressHandler.removeMessages(ProgressHandler.SHOW_PROGRESS);
            progressHandler.sendEmptyMessage(ProgressHandler.SHOW_PROGRESS);
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                log.info("ExoPlayer started playback, wakeLock acquired");
            }
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
                log.info("ExoPlayer started playback, wifiLock acquired");
            }
        } else {
            // Drops pending ticks so no progress is reported while not playing.
            progressHandler.removeMessages(ProgressHandler.SHOW_PROGRESS);
            if (wakeLock.isHeld()) {
                wakeLock.release();
                log.info("ExoPlayer stopped playback, wakeLock released");
            }
            if (wifiLock.isHeld()) {
                wifiLock.release();
                log.info("ExoPlayer stopped playback, wifiLock released");
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        log.error("Player error", error);
        hasError = true;
        Exception exception;
        // Passes on the underlying cause for the error type. Types other than source or renderer
        // use the unexpected exception.
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                exception = error.getSourceException();
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                exception = error.getRendererException();
                break;
            default:
                exception = error.getUnexpectedException();
                break;
        }
        if (listener != null) listener.onError(exception);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        int window = player.getCurrentWindowIndex();
        // Any discontinuity that lands in another window, seeks included, reports onEnd with the
        // new current window index.
        if (currentWindow != C.INDEX_UNSET && currentWindow != window) {
            currentWindow = window;
            if (listener != null) listener.onEnd(window);
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        for (int i = 0; i < trackSelections.length; i++) {
            TrackSelection selection = trackSelections.get(i);
            if (selection != null) {
                // Selected formats are only logged.
                Format format = selection.getSelectedFormat();
                log.debug("Selected track width={}, height={}", format.width, format.height);
            }
        }
    }

    /**
     * Holds the manager weakly so pending delayed messages don't keep it alive. Ticks after
     * collection are ignored.
     */
    private static class ProgressHandler extends Handler {
        public static final int SHOW_PROGRESS = 0;
        private final WeakReference<PlayerManager> manager;

        public ProgressHandler(PlayerManager manager) {
            this.manager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerManager manager = this.manager.get();
            if (manager == null) {
                return;
            }

            SimpleExoPlayer player = manager.getPlayer();
            Listener listener = manager.listener;

            switch (msg.what) {
                case PlayerManager.ProgressHandler.SHOW_PROGRESS:
                    if (player == null) return;
                    if (listener == null) return;
                    // Ends the loop. onPlayerStateChanged restarts it when playback resumes.
                    if (player.getPlaybackState() != Player.STATE_READY || !player.getPlayWhenReady())
                        return;
                    listener.onProgress(
                            player.getCurrentPosition(),
                            player.getBufferedPercentage() * player.getDuration() / 100,
                            player.getDuration()
                    );
                    msg = obtainMessage(PlayerManager.ProgressHandler.SHOW_PROGRESS);
                    // Reschedules itself every 1000 ms while playing.
                    sendMessageDelayed(msg, 1000L);
                    break;
            }
        }
    }
}
