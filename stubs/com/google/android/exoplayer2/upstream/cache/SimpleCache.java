// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): keeps its
// content as files in one folder.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public final class SimpleCache implements Cache {
    private final File cacheDir;

    public SimpleCache(File cacheDir, CacheEvictor evictor, byte[] secretKey) {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
    }

    @Override
    public void release() {
    }
}
