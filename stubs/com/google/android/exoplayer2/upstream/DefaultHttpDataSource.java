// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): reads a range of
// an http(s) URI with the given request headers, counting the bytes on the meter if there is one.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DefaultHttpDataSource extends InputStreamDataSource {
    /** Thrown when the server answers with a status outside 2xx. */
    public static final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, Uri uri) {
            super("Response code: " + responseCode + " for " + uri);
            this.responseCode = responseCode;
        }
    }

    private final String userAgent;
    private final Map<String, String> requestProperties;
    private HttpURLConnection connection;

    public DefaultHttpDataSource(String userAgent, DefaultBandwidthMeter meter, Map<String, String> requestProperties) {
        super(meter);
        this.userAgent = userAgent;
        this.requestProperties = requestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        if (requestProperties != null) {
            for (Map.Entry<String, String> header : requestProperties.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String end = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
            connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + end);
        }
        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            close();
            throw new InvalidResponseCodeException(responseCode, dataSpec.uri);
        }
        // A server that ignores the range answers 200 with the whole content.
        long skip = responseCode == 200 ? dataSpec.position : 0;
        long contentLength = connection.getContentLengthLong();
        return openStream(dataSpec, connection.getInputStream(), skip, contentLength < 0 ? C.LENGTH_UNSET : contentLength - skip);
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
