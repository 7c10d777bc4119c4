// Part of the ExoPlayer 2.9 stand-in: reads a range of the stream an opened source sets up,
// counting the bytes on the meter if there is one.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

abstract class InputStreamDataSource implements DataSource {
    private final DefaultBandwidthMeter meter;
    private InputStream inputStream;
    private Uri uri;
    private long bytesRemaining;

    InputStreamDataSource(DefaultBandwidthMeter meter) {
        this.meter = meter;
    }

    /**
     * Reads stream from skip bytes on, up to the spec's length, or up to available bytes (which
     * may be C.LENGTH_UNSET) when the spec has none; returns the bytes that can be read.
     */
    protected long openStream(DataSpec dataSpec, InputStream stream, long skip, long available) throws IOException {
        uri = dataSpec.uri;
        inputStream = stream;
        if (stream.skip(skip) < skip) {
            throw new EOFException();
        }
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : available;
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
            uri = null;
        }
    }
}
