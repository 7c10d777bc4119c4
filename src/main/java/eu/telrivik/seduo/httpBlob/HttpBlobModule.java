/*
 * Exposes file downloading and opening to React Native JavaScript as the native module HttpBlob.
 * startDownload registers an OkHttp call under a random id and resolves the promise with that id
 * at once, while the call runs in the background. Its outcome arrives later as a COMPLETE or ERROR
 * device event that carries the same id. The file lands in the temp folder of the cache directory
 * and is reported as a FileProvider content URI, which openDocument can hand to a viewing app.
 * cancelDownload looks the id up in a shared map, and calls leave that map when they complete or
 * fail.
 */
package eu.telrivik.seduo.httpBlob;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpBlobModule extends ReactContextBaseJavaModule {

    private static Logger log = LoggerFactory.getLogger(HttpBlobModule.class);

    /**
     * Event names, also published to JavaScript through getConstants so that listeners use the
     * same strings.
     */
    public static String ERROR_EVENT = "HTTP_BLOB_EVENT_ERROR";
    public static String PROGRESS_EVENT = "HTTP_BLOB_EVENT_PROGRESS";
    public static String COMPLETE_EVENT = "HTTP_BLOB_EVENT_COMPLETE";

    /**
     * Pending calls by id. Entries are written from the JS thread and removed from OkHttp callback
     * threads, hence a concurrent map.
     */
    private Map<String, Call> callMap = new ConcurrentHashMap<>();

    public HttpBlobModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "HttpBlob";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("ERROR_EVENT", ERROR_EVENT);
        constants.put("PROGRESS_EVENT", PROGRESS_EVENT);
        constants.put("COMPLETE_EVENT", COMPLETE_EVENT);
        return constants;
    }

    @ReactMethod
    public void startDownload(ReadableMap options, Promise promise) {
        try {
            final String url = options.getString("url");
            final String fileName = options.hasKey("fileName") ? options.getString("fileName") : null;
            final Map<String, String> requestHeaders = new HashMap<String, String>();
            if (options.hasKey("headers")) {
                ReadableMap headers = options.getMap("headers");
                for (Map.Entry<String, Object> entry : headers.toHashMap().entrySet()) {
                    // Values of any JS type become strings through toString; a JS number arrives
                    // as a Double, so 5 is sent as 5.0.
                    requestHeaders.put(entry.getKey(), entry.getValue().toString());
                }
            }
            // The promise resolves with the id as soon as the call is queued, before any data
            // arrives.
            String callId = enqueueDownloadCall(url, requestHeaders, fileName);
            promise.resolve(callId);
        } catch (Exception e) {
            log.error("Failed to start downloading file", e);
            promise.reject(e);
        }
    }

    @ReactMethod
    public void cancelDownload(String callId) {
        final Call call = callMap.get(callId);
        // An unknown or already finished id is ignored. Cancelling a live call makes OkHttp report
        // an IOException, which surfaces as ERROR_EVENT.
        if (call != null) {
            call.cancel();
        }
    }

    @ReactMethod
    public void openDocument(String uri, Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            // The read permission lets the receiving app open a content URI such as the ones that
            // downloads report. NEW_TASK is needed because the activity is started from an
            // application context.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            promise.resolve(true);
        } catch (ActivityNotFoundException e) {
            log.error(String.format("No app found to view uri: %s", uri), e);
            // This distinct code lets JavaScript tell a missing viewer apart from other failures.
            promise.reject("ERROR_NO_APP_TO_VIEW", e.getLocalizedMessage(), e);
        } catch (Exception e) {
            log.error(String.format("Failed to openDocument, uri: %s", uri), e);
            promise.reject(e);
        }
    }

    private String enqueueDownloadCall(String url, Map<String, String> headers, String fileName) {
        final String callId = UUID.randomUUID().toString();
        Call mCall = new BlobDownload().createCall(url, headers);
        callMap.put(callId, mCall);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                WritableMap response = Arguments.createMap();
                response.putString("callId", callId);
                response.putString("error", e.getMessage());
                sendEvent(ERROR_EVENT, response);
                // Removing the id ends its life in the map, so later cancelDownload calls for it
                // do nothing.
                callMap.remove(callId);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // A non-2xx status goes to the error path before any file is written.
                    if (!response.isSuccessful()) {
                        throw new IOException("Failed to download file: " + response);
                    }
                    final Context context = getReactApplicationContext().getApplicationContext();
                    final ResponseBody body = response.body();
                    File dest = prepareDestinationFile(context, call.request().url(), fileName);
                    copyResponseBodyToFile(body, dest);
                    // The COMPLETE event reports this content URI, not the file path, as path.
                    Uri uri = FileProvider.getUriForFile(context, "eu.telrivik.seduo.fileprovider", dest);

                    WritableMap resp = Arguments.createMap();
                    resp.putInt("status", response.code());
                    resp.putBoolean("ok", response.isSuccessful());
                    MediaType contentType = body.contentType();
                    resp.putString("mimeType", contentType != null ? contentType.toString() : null);
                    resp.putString("path", uri.toString());
                    resp.putString("callId", callId);

                    sendEvent(COMPLETE_EVENT, resp);
                    callMap.remove(callId);
                } catch (IOException e) {
                    // A failed status, a rejected file name or a failed or cancelled body read ends
                    // as ERROR_EVENT, like a failed call.
                    onFailure(call, e);
                } catch (IllegalArgumentException e) {
                    // FileProvider throws this when it finds no provider or path for the file.
                    onFailure(call, new IOException(e.getMessage(), e));
                } finally {
                    // Closing in finally releases the response on every path, including the error
                    // paths.
                    response.close();
                }
            }
        });
        return callId;
    }

    private void sendEvent(String eventName, Object params) {
        ReactContext reactContext = getReactApplicationContext();
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    private File prepareDestinationFile(Context context, HttpUrl requestUrl, String fileName) throws IOException {
        // The result of mkdir is ignored, so a folder that already exists is simply reused.
        File cacheDir = new File(context.getCacheDir(), "temp");
        cacheDir.mkdir();
        if (fileName == null) {
            List<String> pathSegments = requestUrl.pathSegments();
            fileName = pathSegments.get(pathSegments.size() - 1);
        }
        File destinationFile = new File(cacheDir, fileName);
        String cacheDirPath = cacheDir.getCanonicalPath() + File.separator;
        // Canonical paths resolve .. and links, so a name like ../x lands outside temp and is
        // refused. The trailing separator keeps a sibling such as ../temp2/x from passing the
        // prefix test.
        if (!destinationFile.getCanonicalPath().startsWith(cacheDirPath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return destinationFile;
    }

    private void copyResponseBodyToFile(ResponseBody body, File destinationFile) throws IOException {
        try (BufferedSink destinationSink = Okio.buffer(Okio.sink(destinationFile))) {
            // writeAll drains the body's source until the end of the stream. Try-with-resources
            // flushes and closes the file sink, while the caller closes the response itself.
            destinationSink.writeAll(body.source());
        }
    }
}
