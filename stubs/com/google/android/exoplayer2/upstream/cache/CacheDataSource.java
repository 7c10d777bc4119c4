// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): reads cached
// content through the cache read source, and the rest from upstream.
package com.google.android.exoplayer2.upstream.cache;

public final class CacheDataSource {
    public static final int FLAG_BLOCK_ON_CACHE = 1;
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    public interface EventListener {
    }
}
