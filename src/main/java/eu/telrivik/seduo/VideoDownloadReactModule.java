/*
 * Bridges the app's offline video downloads to React Native JavaScript by turning promise-based
 * bridge calls into calls on a shared DownloadTracker and its events into JS device events. The
 * tracker comes from MainApplication when the module initializes, and every bridge method rejects
 * or returns early if it is absent. Start methods resolve right away with the state they just
 * requested, and later progress arrives only through the listener, which forwards tracker
 * callbacks through sendEvent. One cached listener instance is registered in initialize and
 * removed in onCatalystInstanceDestroy.
 */
package eu.telrivik.seduo;

import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import eu.telrivik.seduo.offline.ActionData;
import eu.telrivik.seduo.offline.DownloadError;
import eu.telrivik.seduo.offline.DownloadInfo;
import eu.telrivik.seduo.offline.DownloadState;
import eu.telrivik.seduo.offline.DownloadTracker;
import eu.telrivik.seduo.offline.events.DownloadEvent;
import eu.telrivik.seduo.offline.events.DownloadEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposed to JS under the name "DownloadVideo"; a null tracker means downloads are unsupported on
 * this device or build.
 */
public class VideoDownloadReactModule extends ReactContextBaseJavaModule {
    /**
     * Rejection code that JS receives from every promise-based method when no tracker exists.
     */
    private static final String DOWNLOADS_NOT_SUPPORTED_ERROR_CODE = "E_DOWNLOADS_NOT_SUPPORTED";
    private static final String DOWNLOADS_NOT_SUPPORTED_ERROR_MESSAGE = "Downloads not supported";

    private static Logger log = LoggerFactory.getLogger(VideoDownloadReactModule.class);

    /**
     * Null until initialize runs, and stays null if MainApplication supplies no tracker; each
     * bridge method checks it before use.
     */
    private DownloadTracker downloadTracker;

    public VideoDownloadReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The listener is registered only when a tracker exists, so the null check in
        // onCatalystInstanceDestroy mirrors this one.
        downloadTracker = ((MainApplication) MainApplication.instance).getDownloadTracker();
        if (downloadTracker != null) {
            downloadTracker.addEventListener(getDownloadEventListener());
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (downloadTracker != null) {
            // getDownloadEventListener returns the cached instance, so the object removed here is
            // the same one registered in initialize.
            downloadTracker.removeEventListener(getDownloadEventListener());
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("DownloadStates", DownloadState.nameCodeMap());
        constants.put("Events", DownloadEvent.nameCodeMap());
        constants.put("DownloadErrors", DownloadError.nameCodeMap());
        return constants;
    }

    @Override
    public String getName() {
        return "DownloadVideo";
    }

    @ReactMethod
    public void download(ReadableMap obj, Promise promise) {
        if (downloadTracker == null) {
            promise.reject(DOWNLOADS_NOT_SUPPORTED_ERROR_CODE, DOWNLOADS_NOT_SUPPORTED_ERROR_MESSAGE);
            return;
        }

        // Optional key: when it is absent, the tracker keeps its current setting. The flag is set
        // on the tracker as a whole, not on this one download.
        if (obj.hasKey("onUnmeteredNetworkOnly")) {
            downloadTracker.setDownloadOnUnMeteredNetworkOnly(obj.getBoolean("onUnmeteredNetworkOnly"));
        }

        String quality = obj.getString("quality");
        String uri = obj.getString("uri");
        ReadableMap meta = obj.getMap("meta");

        String courseId = meta.getString("courseId");
        String courseName = meta.getString("courseName");
        String lessonId = meta.getString("lessonId");
        String lessonName = meta.getString("lessonName");

        ActionData data = new ActionData(courseId, courseName, lessonId, lessonName);
        Uri videoUri = Uri.parse(uri);
        // The last argument is false here and true in multiDownloadEnqueue; that is the only
        // difference between the two start paths.
        downloadTracker.startDownload(data, videoUri, null, quality, false);

        // The promise resolves as soon as the download is handed to the tracker, not when it
        // completes. Completion or failure reaches JS later as a FINISHED or FAILED event.
        WritableMap videoDownloadedMap = Arguments.createMap();
        videoDownloadedMap.putString("url", uri);
        videoDownloadedMap.putString("state", DownloadState.DOWNLOADING.name());
        // meta is echoed back as a new native map built from its HashMap form, so JS receives the
        // same fields it sent.
        videoDownloadedMap.putMap("meta", Arguments.makeNativeMap(meta.toHashMap()));

        promise.resolve(videoDownloadedMap);
    }

    @ReactMethod
    public void multiDownload(ReadableMap obj, Promise promise) {
        if (downloadTracker == null) {
            promise.reject(DOWNLOADS_NOT_SUPPORTED_ERROR_CODE, DOWNLOADS_NOT_SUPPORTED_ERROR_MESSAGE);
            return;
        }

        if (obj.hasKey("onUnmeteredNetworkOnly")) {
            downloadTracker.setDownloadOnUnMeteredNetworkOnly(obj.getBoolean("onUnmeteredNetworkOnly"));
        }

        String quality = obj.getString("quality");
        ReadableArray items = obj.getArray("items");

        WritableArray result = Arguments.createArray();

        // Each result entry is pushed in the same order as the input items, so JS can match
        // results to items by index.
        for (int i = 0; i < items.size(); i++) {
            ReadableMap item = items.getMap(i);
            String uri = item.getString("uri");
            ReadableMap meta = item.getMap("meta");
            String courseId = meta.getString("courseId");
            String courseName = meta.getString("courseName");
            String lessonId = meta.getString("lessonId");
            String lessonName = meta.getString("lessonName");

            ActionData data = new ActionData(courseId, courseName, lessonId, lessonName);
            Uri videoUri = Uri.parse(uri);
            downloadTracker.startDownload(data, videoUri, null, quality, false);

            WritableMap videoDownloadedMap = Arguments.createMap();
            videoDownloadedMap.putString("url", uri);
            videoDownloadedMap.putString("state", DownloadState.DOWNLOADING.name());
            videoDownloadedMap.putMap("meta", Arguments.makeNativeMap(meta.toHashMap()));

            result.pushMap(videoDownloadedMap);
        }

        promise.resolve(result);
    }

    @ReactMethod
    public void multiDownloadEnqueue(ReadableMap obj, Promise promise) {
        if (downloadTracker == null) {
            promise.reject(DOWNLOADS_NOT_SUPPORTED_ERROR_CODE, DOWNLOADS_NOT_SUPPORTED_ERROR_MESSAGE);
            return;
        }

        if (obj.hasKey("onUnmeteredNetworkOnly")) {
            downloadTracker.setDownloadOnUnMeteredNetworkOnly(obj.getBoolean("onUnmeteredNetworkOnly"));
        }

        String quality = obj.getString("quality");
        ReadableArray items = obj.getArray("items");

        WritableArray result = Arguments.createArray();

        for (int i = 0; i < items.size(); i++) {
            ReadableMap item = items.getMap(i);
            String uri = item.getString("uri");
            ReadableMap meta = item.getMap("meta");
            String courseId = meta.getString("courseId");
            String courseName = meta.getString("courseName");
            String lessonId = meta.getString("lessonId");
            String lessonName = meta.getString("lessonName");

            ActionData data = new ActionData(courseId, courseName, lessonId, lessonName);
            Uri videoUri = Uri.parse(uri);
            // Passing true asks the tracker to queue the item instead of starting it, which is why
            // the reported state is QUEUED.
            downloadTracker.startDownload(data, videoUri, null, quality, true);

            WritableMap videoDownloadedMap = Arguments.createMap();
            videoDownloadedMap.putString("url", uri);
            videoDownloadedMap.putString("state", DownloadState.QUEUED.name());
            videoDownloadedMap.putMap("meta", Arguments.makeNativeMap(meta.toHashMap()));

            result.pushMap(videoDownloadedMap);
        }

        promise.resolve(result);
    }

    @ReactMethod
    public void shouldDownloadOnUnmeteredNetworkOnly(boolean onUnmeteredNetworkOnly) {
        if (downloadTracker == null) {
            return;
        }

        downloadTracker.setDownloadOnUnMeteredNetworkOnly(onUnmeteredNetworkOnly);
    }

    @ReactMethod
    public void isDownloaded(String stringUri, Promise promise) {
        if (downloadTracker == null) {
            promise.reject(DOWNLOADS_NOT_SUPPORTED_ERROR_CODE, DOWNLOADS_NOT_SUPPORTED_ERROR_MESSAGE);
            return;
        }

        Uri uri = Uri.parse(stringUri);
        // Resolves with whatever the tracker reports for this URI, without touching its state.
        promise.resolve(downloadTracker.isDownloaded(uri));
    }

    @ReactMethod
    public void removeDownload(String stringUri, Promise promise) {
        if (downloadTracker == null) {
            promise.reject(DOWNLOADS_NOT_SUPPORTED_ERROR_CODE, DOWNLOADS_NOT_SUPPORTED_ERROR_MESSAGE);
            return;
        }

        Uri uri = Uri.parse(stringUri);
        // Resolves true as soon as removal is requested. The outcome reaches JS separately as a
        // REMOVED event.
        downloadTracker.removeDownload(uri, null);
        promise.resolve(true);
    }

    @ReactMethod
    public void synchronizeDownloads(ReadableArray activeCourses, ReadableArray activeLessons, Promise promise) {
        if (downloadTracker == null) {
            promise.reject(DOWNLOADS_NOT_SUPPORTED_ERROR_CODE, DOWNLOADS_NOT_SUPPORTED_ERROR_MESSAGE);
            return;
        }

        // contains() uses equals against the String ids stored in ActionData. JS must therefore
        // pass ids as strings, because JS numbers come through as Double and never match.
        ArrayList<Object> activeCoursesArrayList = activeCourses.toArrayList();
        ArrayList<Object> activeLessonsArrayList = activeLessons.toArrayList();

        Map<Uri, DownloadInfo> downloadInfoMap = downloadTracker.getDownloadStates();
        for (Map.Entry<Uri, DownloadInfo> entry : downloadInfoMap.entrySet()) {
            DownloadInfo downloadInfo = entry.getValue();
            // The action's stored bytes are deserialized back into ActionData to recover the
            // course and lesson ids given at start time.
            ActionData actionData = SerializationUtils.deserialize(downloadInfo.getAction().data);
            String sCourseId = actionData.getCourseId();
            String sLessonId = actionData.getLessonId();
            Uri uri = entry.getKey();

            // Downloads without a lesson are course intros
            if (sLessonId == null && !activeCoursesArrayList.contains(sCourseId)) {
                downloadTracker.removeDownload(uri, null);
                log.info("Removing old intro {}", "course:"+sCourseId+"-"+uri);
            } else if (sLessonId != null && !activeLessonsArrayList.contains(sLessonId)) {
                downloadTracker.removeDownload(uri, null);
                log.info("Removing old video {}", "lesson:"+sLessonId+"-"+uri);
            }
        }

        promise.resolve(true);
    }

    @ReactMethod
    public void multiRemoveDownload(ReadableArray uriStrings, Promise promise) {
        if (downloadTracker == null) {
            promise.reject(DOWNLOADS_NOT_SUPPORTED_ERROR_CODE, DOWNLOADS_NOT_SUPPORTED_ERROR_MESSAGE);
            return;
        }

        for (int i = 0; i < uriStrings.size(); i++) {
            String s = uriStrings.getString(i);
            Uri uri = Uri.parse(s);
            downloadTracker.removeDownload(uri, null);
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void getDownloads(Promise promise) {
        if (downloadTracker == null) {
            promise.reject(DOWNLOADS_NOT_SUPPORTED_ERROR_CODE, DOWNLOADS_NOT_SUPPORTED_ERROR_MESSAGE);
            return;
        }

        WritableMap result = Arguments.createMap();
        // isActive and onUnmeteredNetworkOnly report the tracker's current global status alongside
        // the per-download list.
        result.putBoolean("isActive", downloadTracker.isDownloading());
        result.putBoolean("onUnmeteredNetworkOnly", downloadTracker.getDownloadOnUnMeteredNetworkOnly());
        WritableArray downloads = Arguments.createArray();

        // The tracker checks its downloaded files and returns how many entries it dropped.
        // removedDownloads is written only when that count is positive, so JS must treat a missing
        // key as zero.
        int removed = downloadTracker.checkDownloadedFiles();
        if (removed > 0) {
            result.putDouble("removedDownloads", removed);
        }

        Map<Uri, DownloadInfo> downloadInfoMap = downloadTracker.getDownloadStates();
        for (Map.Entry<Uri, DownloadInfo> entry : downloadInfoMap.entrySet()) {
            WritableMap resultEntry = Arguments.createMap();

            resultEntry.putString("url", entry.getKey().toString());

            WritableMap metaResult = Arguments.createMap();
            // The meta for each entry is rebuilt from the deserialized ActionData, giving it the
            // same four keys that download accepts.
            ActionData actionData = SerializationUtils.deserialize(entry.getValue().getAction().data);
            metaResult.putString("courseId", actionData.getCourseId());
            metaResult.putString("courseName", actionData.getCourseName());
            metaResult.putString("lessonId", actionData.getLessonId());
            metaResult.putString("lessonName", actionData.getLessonName());
            resultEntry.putMap("meta", metaResult);
            resultEntry.putString("state", entry.getValue().getState().name());
            // Size travels as a double because the bridge map has no long type.
            resultEntry.putDouble("size", entry.getValue().getSize());

            downloads.pushMap(resultEntry);
        }

        result.putArray("downloads", downloads);

        promise.resolve(result);
    }

    @ReactMethod
    public void cancelDownload(String stringUri, Promise promise) {
        if (downloadTracker == null) {
            promise.reject(DOWNLOADS_NOT_SUPPORTED_ERROR_CODE, DOWNLOADS_NOT_SUPPORTED_ERROR_MESSAGE);
            return;
        }

        Uri uri = Uri.parse(stringUri);
        downloadTracker.cancelDownload(uri, null);
        promise.resolve(true);
    }

    @ReactMethod
    public void multiCancelDownload(ReadableArray uriStrings, Promise promise) {
        if (downloadTracker == null) {
            promise.reject(DOWNLOADS_NOT_SUPPORTED_ERROR_CODE, DOWNLOADS_NOT_SUPPORTED_ERROR_MESSAGE);
            return;
        }

        // Cancels each URI in order. An empty array resolves true without calling the tracker.
        for (int i = 0; i < uriStrings.size(); i++) {
            String s = uriStrings.getString(i);
            Uri uri = Uri.parse(s);
            downloadTracker.cancelDownload(uri, null);
        }
        promise.resolve(true);
    }

    /**
     * Emits through RCTDeviceEventEmitter using the event's code as the JS event name, the same
     * codes exposed under "Events" in getConstants.
     */
    private void sendEvent(DownloadEvent event, WritableMap params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event.getCode(), params);
    }

    /**
     * No-op required by React Native's NativeEventEmitter, which calls addListener and
     * removeListeners on the module. Emission does not depend on these counts.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }

    /**
     * Cached so that initialize and onCatalystInstanceDestroy work with one instance.
     */
    private DownloadEventListener downloadEventListener;
    private DownloadEventListener getDownloadEventListener() {
        // Created lazily on first use. Both callers run on module lifecycle callbacks, so the
        // first call creates it and later calls reuse it.
        if (downloadEventListener == null) {
            downloadEventListener = createDownloadEventListener();
        }
        return downloadEventListener;
    }
    private DownloadEventListener createDownloadEventListener() {
        return new DownloadEventListener() {
            @Override
            public void onDownloadProgress(String uri, float percentDownloaded) {
            }

            @Override
            public void onDownloadFinished(String uri, long size, ActionData data) {
                WritableMap params = Arguments.createMap();
                params.putString("uri", uri);

                WritableMap meta = Arguments.createMap();
                meta.putString("courseId", data.getCourseId());
                meta.putString("courseName", data.getCourseName());
                meta.putString("lessonId", data.getLessonId());
                meta.putString("lessonName", data.getLessonName());
                params.putMap("meta", meta);
                params.putDouble("size", size);

                sendEvent(DownloadEvent.FINISHED, params);
            }

            @Override
            public void onDownloadCanceled(String uri) {
                WritableMap params = Arguments.createMap();
                params.putString("uri", uri);

                sendEvent(DownloadEvent.CANCELLED, params);
            }

            @Override
            public void onDownloadFailed(String uri, DownloadError error, Throwable e) {
                WritableMap params = Arguments.createMap();
                params.putString("uri", uri);

                WritableMap errorParams = Arguments.createMap();
                // The message comes from the throwable. The type key is added only when the
                // tracker supplies a DownloadError, so JS must allow it to be missing.
                errorParams.putString("message", e.getMessage());
                if (error != null) {
                    errorParams.putString("type", error.name());
                }
                params.putMap("error", errorParams);

                sendEvent(DownloadEvent.FAILED, params);
            }

            @Override
            public void onDownloadRemove(String uri) {
                WritableMap params = Arguments.createMap();
                params.putString("uri", uri);
                // Every removal reported through this listener is marked as not caused by the
                // system.
                params.putBoolean("bySystem", false);

                sendEvent(DownloadEvent.REMOVED, params);
            }

            @Override
            public void onQueuedDownloadStarted(String nextQueuedCourseId) {
                WritableMap params = Arguments.createMap();
                params.putString("courseId", nextQueuedCourseId);

                sendEvent(DownloadEvent.QUEUED_STARTED, params);
            }

            @Override
            public void onDownloadsStarted() {
                // Start and stop notifications carry no payload, so JS listeners receive null
                // params.
                sendEvent(DownloadEvent.STARTED, null);
            }

            @Override
            public void onDownloadsStopped() {
                sendEvent(DownloadEvent.STOPPED, null);
            }
        };
    }
}
