// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): decrypts what
// it reads from upstream.
package com.google.android.exoplayer2.upstream.crypto;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

public final class AesCipherDataSource implements DataSource {
    private final byte[] secretKey;
    private final DataSource upstream;

    public AesCipherDataSource(byte[] secretKey, DataSource upstream) {
        this.secretKey = secretKey;
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) {
        throw new UnsupportedOperationException("TODO issue 3");
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) {
        throw new UnsupportedOperationException("TODO issue 3");
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("TODO issue 3");
    }
}
