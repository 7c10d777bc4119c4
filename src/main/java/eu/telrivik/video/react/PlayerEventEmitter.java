/*
 * Turns playback callbacks from one player's PlayerManager into React Native device events for
 * JavaScript. Every payload goes through sendEvent, which adds the playerId this emitter was built
 * with, so JS listeners can tell several players apart. Time values arrive in milliseconds and are
 * sent as seconds. Callbacks without data still send a map that holds only the playerId.
 */
package eu.telrivik.video.react;

import androidx.annotation.StringDef;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.exoplayer2.C;

import eu.telrivik.video.exoplayer.PlayerManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class PlayerEventEmitter implements PlayerManager.Listener {
    public static final String EVENT_LOAD_START = "VideoModule.onVideoLoadStart";
    public static final String EVENT_LOADED = "VideoModule.onVideoLoaded";
    public static final String EVENT_ERROR = "VideoModule.onPlayerError";
    public static final String EVENT_END = "VideoModule.onVideoEnd";
    public static final String EVENT_RELEASED = "VideoModule.onPlayerReleased";
    public static final String EVENT_PROGRESS = "VideoModule.onVideoProgress";
    public static final String EVENT_PLAY_STATE_CHANGED = "VideoModule.onPlayStateChanged";


    /**
     * Restricts the eventName argument of sendEvent to the seven constants above. SOURCE retention
     * means only lint and the IDE check it; nothing is checked at runtime.
     */
    @StringDef({
        EVENT_LOAD_START,
        EVENT_LOADED,
        EVENT_ERROR,
        EVENT_END,
        EVENT_RELEASED,
        EVENT_PROGRESS,
        EVENT_PLAY_STATE_CHANGED,
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface VideoEvents {
    }

    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
    private final String playerId;

    /**
     * The JS event emitter module is looked up once here and reused for every event, so the React
     * context must already have its JS modules available when this is built.
     */
    public PlayerEventEmitter(String id, ReactApplicationContext reactContext) {
        this.playerId = id;
        this.eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    @Override
    public void onLoadStarted() {
        sendEvent(EVENT_LOAD_START, null);
    }

    @Override
    public void onLoaded(double durationInMs, double currentTimeInMs, int width, int height) {
        WritableMap map = Arguments.createMap();
        // Milliseconds become fractional seconds, e.g. 90500 ms is sent as 90.5.
        map.putDouble("duration", durationInMs / 1000.0);
        map.putDouble("currentTime", currentTimeInMs / 1000.0);

        WritableMap nSize = Arguments.createMap();
        nSize.putInt("width", width);
        nSize.putInt("height", height);
        // Strictly wider means landscape, so a square video reports portrait: 1920x1080 gives
        // landscape, 1080x1080 gives portrait.
        if (width > height) {
            nSize.putString("orientation", "landscape");
        } else {
            nSize.putString("orientation", "portrait");
        }

        map.putMap("naturalSize", nSize);


        sendEvent(EVENT_LOADED, map);
    }

    @Override
    public void onError(Exception exception) {
        WritableMap map = Arguments.createMap();
        // Commons Lang's getMessage prefixes the message with the exception's short class name,
        // and the full stack trace text goes along for debugging on the JS side.
        map.putString("message", ExceptionUtils.getMessage(exception));
        map.putString("stack", ExceptionUtils.getStackTrace(exception));

        WritableMap error = Arguments.createMap();
        error.putMap("error", map);

        sendEvent(EVENT_ERROR, error);

    }

    @Override
    public void onEnd(int nextWindowIndex) {
        WritableMap map = Arguments.createMap();
        // C.INDEX_UNSET means playback has no next window; an explicit null keeps the key present
        // so JS can check willAdvanceTo directly.
        if (nextWindowIndex == C.INDEX_UNSET) {
            map.putNull("willAdvanceTo");
        } else {
            map.putInt("willAdvanceTo", nextWindowIndex);
        }
        sendEvent(EVENT_END, map);
    }

    @Override
    public void onReleased() {
        sendEvent(EVENT_RELEASED, null);
    }

    @Override
    public void onProgress(long currentTimeInMs, long bufferedDurationInMs, long durationInMs) {

        WritableMap map = Arguments.createMap();
        map.putDouble("currentTime", currentTimeInMs / 1000.0);
        // playableDuration carries the buffered duration and seekableDuration the total duration,
        // both in seconds, e.g. 12000 ms buffered is sent as 12.0.
        map.putDouble("playableDuration", bufferedDurationInMs / 1000.0);
        map.putDouble("seekableDuration", durationInMs / 1000.0);

        sendEvent(EVENT_PROGRESS, map);
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("isPlaying", isPlaying);
        sendEvent(EVENT_PLAY_STATE_CHANGED, map);
    }


    private void sendEvent(@VideoEvents String eventName, WritableMap params) {
        // Events sent with no payload get a fresh map so the playerId can still be attached; a map
        // passed in is changed in place.
        if (params == null) {
            params = Arguments.createMap();
        }
        params.putString("playerId", playerId);
        this.eventEmitter.emit(eventName, params);
    }

}
