// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): writes into a
// cache, a new file every maxFileSize bytes.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSink;

public final class CacheDataSinkFactory implements DataSink.Factory {
    private final Cache cache;
    private final long maxFileSize;

    public CacheDataSinkFactory(Cache cache, long maxFileSize) {
        this.cache = cache;
        this.maxFileSize = maxFileSize;
    }

    @Override
    public DataSink createDataSink() {
        throw new UnsupportedOperationException("TODO issue 3");
    }
}
