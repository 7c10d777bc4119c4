/*
 * A React Native view that shows a player owned by PlayerService instead of creating its own.
 * initialize asks the video module to create the player for this view's id, then attaches to it.
 * From then on the view follows the player's events to keep the screen on and re-lay out its
 * child. When the host activity pauses while playing, the id is handed to background playback, and
 * on resume that is stopped. cleanUpResources detaches the view but leaves the player alive.
 */
package eu.telrivik.video.exoplayer;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;

import eu.telrivik.video.react.ReactVideoModule;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReactExoplayerView extends FrameLayout implements LifecycleEventListener, Player.EventListener {
    private static final Logger log = LoggerFactory.getLogger(ReactExoplayerView.class);
    /**
     * A single static cookie store shared by every instance; it accepts cookies only from the
     * server that set them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();

    static {
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private PlayerView exoPlayerView;
    private boolean useTextureView = false;

    private final ThemedReactContext themedReactContext;
    private final ReactVideoModule videoModule;
    private SimpleExoPlayer player;
    private String playerId;

    public ReactExoplayerView(ThemedReactContext context) {
        super(context);
        themedReactContext = context;

        createViews();

        themedReactContext.addLifecycleEventListener(this);
        videoModule = context.getNativeModule(ReactVideoModule.class);
    }

    /**
     * Does nothing once a player is attached. The module call comes first so that the service has
     * a player for this id before initializePlayer looks it up.
     */
    public void initialize() {
        if (player == null) {
            videoModule.initializePlayer(getPlayerId());
            initializePlayer();
        }
    }

    private void createViews() {
        // Makes this store the process-wide default cookie handler, replacing any other default.
        // The identity check skips the reset when it is already in place.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        exoPlayerView = new PlayerView(getContext());
        exoPlayerView.setLayoutParams(layoutParams);

        // Index 0 keeps the player view beneath any other children.
        addView(exoPlayerView, 0, layoutParams);
    }

    @SuppressLint("DrawAllocation")
    void manuallyLayoutChildren() {
        // manually layout child views
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(
                MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            child.layout(
                child.getLeft(),
                child.getTop(),
                child.getMeasuredWidth(),
                child.getMeasuredHeight());
        }
    }

    @Override
    public void onHostResume() {
        // Stops background playback when the host returns to the foreground.
        videoModule.stopBackgroundPlayer();
    }

    @Override
    public void onHostPause() {
        // Background playback is started only when the module reports this id as playing, so a
        // paused player gets no notification.
        if (videoModule.isPlaying(getPlayerId()))
            videoModule.startBackgroundPlayer(getPlayerId());
    }

    @Override
    public void onHostDestroy() {}

    public void cleanUpResources() {
        this.release();
    }

    private void initializePlayer() {
        if (player == null) {
            // The player comes from the service through the module. If initialize was skipped or
            // the id is unknown, the lookup is null and the view stays empty.
            player = videoModule.getPlayer(getPlayerId());
            if (player == null) {
                log.error("VideoPlayer \"{}\" doesn't exists", getPlayerId());
                return;
            }
            player.addListener(this);

            exoPlayerView.setControllerVisibilityListener(visibility -> post(ReactExoplayerView.this::manuallyLayoutChildren));

            exoPlayerView.setPlayer(player);

            // Replays the player's current state, because a shared player may already be playing;
            // this sets keep-screen-on right away.
            onPlayerStateChanged(player.getPlayWhenReady(), player.getPlaybackState());
        }
    }

    private void release() {
        // The player is not released here; it stays owned by the service. It only lets go of
        // this view.
        themedReactContext.removeLifecycleEventListener(this);
        if (player != null) {
            player.removeListener(this);
            exoPlayerView.setPlayer(null);
        }
        setKeepScreenOn(false);
    }

    // Player.EventListener implementation

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // Keeps the screen on only while the player wants to play and has not ended. For example,
        // (true, READY) keeps it on, (false, READY) turns it off, and (true, ENDED) turns it off.
        post(ReactExoplayerView.this::manuallyLayoutChildren);
        if (playWhenReady && state != Player.STATE_ENDED) {
            setKeepScreenOn(true);
        } else {
            setKeepScreenOn(false);
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
        post(ReactExoplayerView.this::manuallyLayoutChildren);
    }

    // Public API methods
    public void setResizeModeModifier(int resizeMode) {
        exoPlayerView.setResizeMode(resizeMode);
    }

    public void setUseTextureView(boolean useTextureView) {
        // Acts only on a change. With the default false, a first call with false leaves
        // PlayerView's own default surface type.
        if (useTextureView != this.useTextureView) {
            this.useTextureView = useTextureView;
            // 2 = texture view, 1 = surface view
            exoPlayerView.setSurfaceType(useTextureView
                ? 2
                : 1);
        }
    }

    public void setUseControls(boolean useControls) {
        exoPlayerView.setUseController(useControls);
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        // Without an explicit id, the view's integer id is used as a string; for example, view id
        // 42 gives "42". Set the id before initialize, or the view and the service may use
        // different keys.
        return playerId != null ? playerId : Integer.toString(getId());
    }
}
