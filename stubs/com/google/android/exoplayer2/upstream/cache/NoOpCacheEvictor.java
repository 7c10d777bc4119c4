// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): drops nothing.
package com.google.android.exoplayer2.upstream.cache;

public final class NoOpCacheEvictor implements CacheEvictor {
}
