package eu.telrivik.seduo.httpBlob;

import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Makes the OkHttp calls of HttpBlobModule. One client serves every call, so they share its
 * connection pool and threads.
 */
public class BlobDownload {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * A GET of url carrying the given headers. The call is not started.
     */
    public Call createCall(String url, Map<String, String> headers) {
        Request.Builder request = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        return client.newCall(request.build());
    }
}
