// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): encrypts what
// it writes to the wrapped sink.
package com.google.android.exoplayer2.upstream.crypto;

import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSpec;

public final class AesCipherDataSink implements DataSink {
    private final byte[] secretKey;
    private final DataSink wrappedSink;
    private final byte[] scratch;

    public AesCipherDataSink(byte[] secretKey, DataSink wrappedSink, byte[] scratch) {
        this.secretKey = secretKey;
        this.wrappedSink = wrappedSink;
        this.scratch = scratch;
    }

    @Override
    public void open(DataSpec dataSpec) {
        throw new UnsupportedOperationException("TODO issue 3");
    }

    @Override
    public void write(byte[] buffer, int offset, int length) {
        throw new UnsupportedOperationException("TODO issue 3");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("TODO issue 3");
    }
}
