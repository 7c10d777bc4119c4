// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): decides what a
// cache drops.
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {
}
