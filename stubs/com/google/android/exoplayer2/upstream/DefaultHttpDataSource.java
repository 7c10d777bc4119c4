// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): reads a range of
// an http(s) URI with the given request headers, counting the bytes on the meter if there is one.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DefaultHttpDataSource implements DataSource {
    /** Thrown when the server answers with a status outside 2xx. */
    public static final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, Uri uri) {
            super("Response code: " + responseCode + " for " + uri);
            this.responseCode = responseCode;
        }
    }

    private final String userAgent;
    private final DefaultBandwidthMeter meter;
    private final Map<String, String> requestProperties;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private Uri uri;
    private long bytesRemaining;

    public DefaultHttpDataSource(String userAgent, DefaultBandwidthMeter meter, Map<String, String> requestProperties) {
        this.userAgent = userAgent;
        this.meter = meter;
        this.requestProperties = requestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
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
        inputStream = connection.getInputStream();
        if (responseCode == 200 && dataSpec.position != 0) {
            inputStream.skip(dataSpec.position);
        }
        long contentLength = connection.getContentLengthLong();
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = dataSpec.length;
        } else if (contentLength >= 0) {
            bytesRemaining = responseCode == 200 ? contentLength - dataSpec.position : contentLength;
        } else {
            bytesRemaining = C.LENGTH_UNSET;
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        int read = inputStream.read(buffer, offset, readLength);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        if (meter != null) {
            meter.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
