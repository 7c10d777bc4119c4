/*
 * React Native module named VideoModule that lets JavaScript drive video players hosted in
 * PlayerService, which is bound when the module initializes. Each bridge method wraps its work in
 * a Runnable and hands it to withPlayerService: it runs on the UI thread at once if the service is
 * bound, or is queued until onServiceConnected drains the queue in order. Most controls look up
 * the PlayerManager by playerId and do nothing when none exists. prepare attaches a
 * PlayerEventEmitter so playback events reach JS tagged with that id. Source arrays from JS become
 * VideoSource lists, and entries with a missing or unsupported URI are dropped.
 */
package eu.telrivik.video.react;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.google.android.exoplayer2.SimpleExoPlayer;

import eu.telrivik.video.exoplayer.PlayerManager;
import eu.telrivik.video.exoplayer.PlayerService;
import eu.telrivik.video.exoplayer.VideoSource;
import eu.telrivik.video.exoplayer.VideoSourceMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

@ReactModule(name = "VideoModule")
public class ReactVideoModule extends ReactContextBaseJavaModule {
    private static final String NAME = "VideoModule";

    /**
     * Keys exported through getConstants so JS subscribes to exactly the event names
     * PlayerEventEmitter emits.
     */
    private static final String EVENT_LOAD_START_KEY = "EVENT_LOAD_START";
    private static final String EVENT_LOADED_KEY = "EVENT_LOADED";
    private static final String EVENT_ERROR_KEY = "EVENT_ERROR";
    private static final String EVENT_END_KEY = "EVENT_END";
    private static final String EVENT_RELEASED_KEY = "EVENT_RELEASED";
    private static final String EVENT_PROGRESS_KEY = "EVENT_PROGRESS";
    private static final String EVENT_PLAY_STATE_CHANGED_KEY = "EVENT_PLAY_STATE_CHANGED";

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. The public non-bridge
     * methods below use it without a check, so they need the service to be bound.
     */
    private PlayerService.PlayerServiceBinder playerService;
    /**
     * Work requested before the service connected. The list also serves as the lock that keeps its
     * draining in step with withPlayerService.
     */
    private List<Runnable> deferredServiceRunnables = new ArrayList<>();


    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Locked with withPlayerService, so a bridge call made meanwhile is neither lost nor
            // run out of order.
            synchronized (deferredServiceRunnables) {
                // Set inside the lock, so a concurrent withPlayerService either sees null and
                // queues its Runnable before this drain, or sees the service and runs it directly.
                playerService = (PlayerService.PlayerServiceBinder) service;
                // Need to unpack any deferred invocations that couldn't be run without the service
                for (Runnable r : deferredServiceRunnables) {
                    // Posted in the order they were queued, so JS calls made before binding, such
                    // as init then prepare then play, keep their order.
                    UiThreadUtil.runOnUiThread(r);
                }
                deferredServiceRunnables.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Calls made after a disconnect are queued again and wait for the next
            // onServiceConnected.
            playerService = null;
        }
    };

    public ReactVideoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(EVENT_LOAD_START_KEY, PlayerEventEmitter.EVENT_LOAD_START);
        constants.put(EVENT_LOADED_KEY, PlayerEventEmitter.EVENT_LOADED);
        constants.put(EVENT_ERROR_KEY, PlayerEventEmitter.EVENT_ERROR);
        constants.put(EVENT_END_KEY, PlayerEventEmitter.EVENT_END);
        constants.put(EVENT_RELEASED_KEY, PlayerEventEmitter.EVENT_RELEASED);
        constants.put(EVENT_PROGRESS_KEY, PlayerEventEmitter.EVENT_PROGRESS);
        constants.put(EVENT_PLAY_STATE_CHANGED_KEY, PlayerEventEmitter.EVENT_PLAY_STATE_CHANGED);
        return constants;
    }

    @Override
    public void initialize() {
        Context reactContext = getReactApplicationContext();
        Intent playerServiceIntent = new Intent(reactContext, PlayerService.class);
        reactContext.bindService(playerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        ReactApplicationContext reactContext = getReactApplicationContext();
        reactContext.unbindService(serviceConnection);
    }

    /**
     * These helpers must run on the UI thread, which the assert enforces, and they require
     * playerService to be non-null.
     */
    public SimpleExoPlayer getPlayer(String playerId) {
        UiThreadUtil.assertOnUiThread();
        return playerService.getPlayer(playerId);
    }

    public void stopBackgroundPlayer() {
        UiThreadUtil.assertOnUiThread();
        playerService.stopPlayingInBackground();
    }

    public void startBackgroundPlayer(String playerId) {
        UiThreadUtil.assertOnUiThread();
        playerService.playInBackground(playerId);
    }

    /**
     * The service is first started with ACTION_START, not only bound, so it keeps running in the
     * background, and then asked to set up the player for this id.
     */
    public void initializePlayer(String playerId) {
        UiThreadUtil.assertOnUiThread();
        // Service has been started so it'll keep running when app is in background
        Intent playIntent = new Intent(getReactApplicationContext(), PlayerService.class);
        playIntent.setAction(PlayerService.ACTION_START);

        ReactApplicationContext reactContext = getReactApplicationContext();
        reactContext.startService(playIntent);

        playerService.maybeInitializePlayer(playerId);

    }
    /// Methods exposed through the bridge

    @ReactMethod
    public void getPlayingVideoSource(boolean stopBackgroundPlayer, Promise promise) {
        Runnable runnable = () -> {
            // The source is read before background playback is stopped. A null source resolves the
            // promise with null through convertVideoSource.
            VideoSource source = playerService.getPlayingVideoSource(stopBackgroundPlayer);
            if (stopBackgroundPlayer) {
                playerService.stopPlayingInBackground();
            }
            promise.resolve(convertVideoSource(source));
        };
        withPlayerService(runnable);
    }

    @ReactMethod
    public void initVideoPlayer(String playerId, Promise promise) {
        Runnable runnable = () -> {
            initializePlayer(playerId);
            // Resolves with whether this player is already prepared, read after initialization.
            promise.resolve(playerService.isPrepared(playerId));
        };
        withPlayerService(runnable);
    }

    @ReactMethod
    public void releaseVideoPlayer(String playerId, boolean keepBackground) {
        Runnable runnable = () -> {
            PlayerManager playerManager = playerService.getPlayerManager(playerId);
            if (playerManager == null) {
                return;
            }
            // keepBackground spares the player only while it is playing; a paused player is
            // released anyway.
            if (keepBackground && playerManager.isPlaying()) {
                return;
            }
            playerService.releasePlayer(playerId);
        };
        withPlayerService(runnable);
    }

    /**
     * Not deferred and not marshalled to the UI thread; it reads playerService directly, so it
     * requires the service to be bound.
     */
    public boolean isPlaying(String playerId) {
        PlayerManager playerManager = playerService.getPlayerManager(playerId);
        if (playerManager == null) {
            return false;
        }
        return playerManager.isPlaying();
    }

    @ReactMethod
    public void play(String playerId) {
        Runnable runnable = () -> {
            PlayerManager playerManager = playerService.getPlayerManager(playerId);
            if (playerManager == null) {
                return;
            }
            playerManager.startPlayback();
        };
        withPlayerService(runnable);
    }

    @ReactMethod
    public void pause(String playerId) {
        Runnable runnable = () -> {
            PlayerManager playerManager = playerService.getPlayerManager(playerId);
            if (playerManager == null) {
                return;
            }
            playerManager.pausePlayback();
        };
        withPlayerService(runnable);
    }

    @ReactMethod
    public void seek(String playerId, Double positionMilliseconds) {
        Runnable runnable = () -> {
            PlayerManager playerManager = playerService.getPlayerManager(playerId);
            if (playerManager == null) {
                return;
            }
            // Fractional milliseconds are truncated, e.g. 1500.9 seeks to 1500.
            playerManager.seekToPosition(positionMilliseconds.longValue());
        };
        withPlayerService(runnable);
    }

    @ReactMethod
    public void stop(String playerId, boolean reset) {
        Runnable runnable = () -> {
            PlayerManager playerManager = playerService.getPlayerManager(playerId);

            if (playerManager == null) {
                return;
            }
           playerManager.stop(reset);
        };
        withPlayerService(runnable);
    }

    @ReactMethod
    public void prepare(String playerId, @Nullable ReadableArray sources) {
        Runnable runnable;
        Activity activity = getCurrentActivity();
        // With no sources or no current Activity the call does nothing and reports nothing. The
        // Activity class is needed to build metadata intents.
        if (sources != null && activity != null) {

            // Conversion runs right away on the calling thread; only the player work waits for the
            // service.
            List<VideoSource> videoSources = convertToVideoSources(sources, activity);
            if (videoSources.size() > 0) {
                runnable = () -> {
                    PlayerManager playerManager = playerService.getPlayerManager(playerId);

                    if (playerManager == null) {
                        return;
                    }
                    // A new emitter replaces any earlier listener on each prepare, so events keep
                    // coming for the same playerId.
                    playerManager.setListener(new PlayerEventEmitter(playerId, getReactApplicationContext()));
                    playerManager.prepare(videoSources);// When called should prepare the player so it can start
                };

                withPlayerService(runnable);
            }
        }
    }

    @ReactMethod
    public void retry(String playerId) {
        Runnable runnable = () -> {
            PlayerManager playerManager = playerService.getPlayerManager(playerId);

            if (playerManager == null) {
                return;
            }

            playerManager.retry();
        };
        withPlayerService(runnable);
    }

    @ReactMethod
    public void addSources(String playerId, int windowIndex, @Nullable ReadableArray sources) {
        Activity activity = getCurrentActivity();
        if (sources != null && activity != null) {

            Runnable runnable;
            // Same conversion as prepare; an array that yields no valid sources queues no work.
            List<VideoSource> videoSources = convertToVideoSources(sources, activity);
            if (videoSources.size() > 0) {
                runnable = () -> {
                    PlayerManager playerManager = playerService.getPlayerManager(playerId);
                    if (playerManager == null) {
                        return;
                    }
                    playerManager.addVideoSources(windowIndex, videoSources);
                };

                withPlayerService(runnable);
            }
        }
    }

    @ReactMethod
    public void removeSources(String playerId,int from, int to) {
        Runnable runnable = () -> {
            PlayerManager playerManager = playerService.getPlayerManager(playerId);
            if (playerManager == null) {
                return;
            }
            playerManager.removeVideoSources(from,to);
        };

        withPlayerService(runnable);
    }

    @ReactMethod
    public void seekToSource(String playerId, int windowIndex) {
        Runnable runnable = () -> {
            PlayerManager playerManager = playerService.getPlayerManager(playerId);
            if (playerManager == null) {
                return;
            }

            playerManager.seekToWindow(windowIndex);
        };
        withPlayerService(runnable);
    }

    @ReactMethod
    public void setVideoConstraints(String playerId, ReadableMap constraints) {
        // Without maxVideoResolution the call does nothing. Width and height are read now, on the
        // calling thread, so a map missing them fails here rather than inside the Runnable.
        if (!constraints.hasKey("maxVideoResolution")) {
            return;
        }

        ReadableMap maxResolution = constraints.getMap("maxVideoResolution");
        int width = maxResolution.getInt("width");
        int height = maxResolution.getInt("height");

        Runnable runnable = () -> {
            PlayerManager playerManager = playerService.getPlayerManager(playerId);
            if (playerManager == null) {
                return;
            }

            playerManager.setMaxVideoResolution(width,height);
        };
        withPlayerService(runnable);
    }

    @ReactMethod
    public void clearVideoConstraints(String playerId) {
        Runnable runnable = () -> {
            PlayerManager playerManager = playerService.getPlayerManager(playerId);
            if (playerManager == null) {
                return;
            }
            // Integer.MAX_VALUE in both dimensions sets a bound no video reaches, which removes
            // the limit.
            playerManager.setMaxVideoResolution(Integer.MAX_VALUE,Integer.MAX_VALUE);
        };
        withPlayerService(runnable);
    }

    @ReactMethod
    public void stopPlayingInBackground() {
        Runnable runnable = () -> playerService.stopPlayingInBackground();
        withPlayerService(runnable);
    }

    @ReactMethod
    public void playInBackground(String playerId) {
        Runnable runnable = () -> {
            PlayerManager playerManager = playerService.getPlayerManager(playerId);
            // Only a player that is currently playing is moved to background playback.
            if (playerManager == null || !playerManager.isPlaying()) {
                return;
            }
            playerService.playInBackground(playerId);
        };
        withPlayerService(runnable);
    }




    /**
     * Empty bodies; the JS event emitter calls these methods, so they must exist.
     */
    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    // HELPERS

    private WritableMap convertVideoSource(VideoSource videoSrc) {
        // Null in gives null out, so the promise resolves with null when nothing is playing.
        if (videoSrc == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putString("uri", videoSrc.getUri().toString());
        VideoSourceMetadata metadata = videoSrc.getMetadata();
        if (metadata != null) {
            WritableMap metadataMap = Arguments.createMap();
            metadataMap.putString("title", metadata.getTitle());
            metadataMap.putString("description", metadata.getDescription());
            metadataMap.putString("action", metadata.getAction());
            map.putMap("metadata", metadataMap);
        }
        return map;
    }

    /**
     * Keeps the JS order of the array. An entry whose uri is missing, empty or has an unsupported
     * scheme is skipped, so the list can be shorter than the input or empty.
     */
    private List<VideoSource> convertToVideoSources(ReadableArray sources, Activity mainActivity) {
        List<VideoSource> videoSources = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            ReadableMap readableMap = sources.getMap(i);


            String extension = null;
            String uriString = null;

            if (readableMap.hasKey("uri")) {
                uriString = readableMap.getString("uri");
            }

            if (readableMap.hasKey("type")) {
                extension = readableMap.getString("type");
            }

            // Stays null when requestHeaders is absent or empty, as toStringMap returns null for
            // an empty map.
            Map<String, String> headers = null;

            if (readableMap.hasKey("requestHeaders")) {
                headers = toStringMap(readableMap.getMap("requestHeaders"));
            }

            if (TextUtils.isEmpty(uriString) || !startsWithValidScheme(uriString)) {
                // TODO Report this
                continue;
            }

            Uri uri = Uri.parse(uriString);
            if (uri == null) {
                // TODO Report this
                continue;
            }
            VideoSourceMetadata metadata = null;

            ReadableMap metadataMap = readableMap.getMap("metadata");

            if (metadataMap != null) {
                // Metadata carries an Intent aimed at the current Activity's class, built with the
                // application context.
                Intent intent = new Intent(getReactApplicationContext(),mainActivity.getClass());
                metadata = new VideoSourceMetadata(
                    metadataMap.getString("title"),
                    metadataMap.getString("description"),
                    metadataMap.getString("action"),
                    intent

                );
            }

            videoSources.add(new VideoSource(uri, extension, headers, metadata));
        }

        return videoSources;
    }

    /**
     * Accepts only the five lowercase prefixes listed: http, https, content, file and asset.
     */
    private boolean startsWithValidScheme(String uriString) {
        return  uriString.startsWith("http://") ||
                uriString.startsWith("https://")  ||
                uriString.startsWith("content://")  ||
                uriString.startsWith("file://")  ||
                uriString.startsWith("asset://") ;
    }

    /**
     * Returns null, not an empty map, for a null or keyless input, and each value is read as a
     * string.
     */
    private static Map<String, String> toStringMap(@Nullable ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        if (!iterator.hasNextKey()) {
            return null;
        }

        Map<String, String> result = new HashMap<>();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            result.put(key, readableMap.getString(key));
        }



        return result;
    }

    /**
     * Shares its lock with onServiceConnected, so a Runnable is never queued after the drain has
     * finished and then left stuck in the list.
     */
    private void withPlayerService(Runnable runnable) {
        synchronized (deferredServiceRunnables) {
            if (playerService != null) {
                UiThreadUtil.runOnUiThread(runnable);
            } else {
                // Service isn't initialized yet so defer invocation until it is
                deferredServiceRunnables.add(runnable);
            }
        }
    }
}
