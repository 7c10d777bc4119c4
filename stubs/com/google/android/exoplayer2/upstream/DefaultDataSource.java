// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): reads file,
// asset and content URIs itself and hands http(s) to the given http source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {
    private final Context context;
    private final DefaultBandwidthMeter meter;
    private final DataSource httpDataSource;
    private DataSource fileDataSource;
    private DataSource opened;
    private InputStream inputStream;
    private Uri uri;
    private long bytesRemaining;

    public DefaultDataSource(Context context, DefaultBandwidthMeter meter, DataSource httpDataSource) {
        this.context = context.getApplicationContext();
        this.meter = meter;
        this.httpDataSource = httpDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            opened = httpDataSource;
            return opened.open(dataSpec);
        }
        if (scheme == null || "file".equals(scheme)) {
            opened = fileDataSource = new FileDataSource();
            return opened.open(dataSpec);
        }
        if ("asset".equals(scheme)) {
            inputStream = context.getAssets().open(uri.getPath().replaceFirst("^/", ""));
        } else if ("content".equals(scheme)) {
            inputStream = context.getContentResolver().openInputStream(uri);
        } else {
            throw new IOException("Unsupported URI scheme: " + uri);
        }
        if (inputStream.skip(dataSpec.position) < dataSpec.position) {
            throw new java.io.EOFException();
        }
        bytesRemaining = dataSpec.length;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (opened != null) {
            int read = opened.read(buffer, offset, readLength);
            if (read > 0 && meter != null && opened == fileDataSource) {
                meter.onBytesTransferred(read);
            }
            return read;
        }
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
            if (opened != null) {
                opened.close();
            } else if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            opened = null;
            inputStream = null;
            uri = null;
        }
    }
}
