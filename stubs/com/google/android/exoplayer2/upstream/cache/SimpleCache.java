// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): keeps its
// content as files in one folder, named by key and start position; it keeps no index, so the
// key is not used and release has nothing to let go of.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;

public final class SimpleCache implements Cache {
    private final File cacheDir;

    public SimpleCache(File cacheDir, CacheEvictor evictor, byte[] secretKey) {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
    }

    private static String prefix(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Override
    public File startFile(String key, long position) {
        cacheDir.mkdirs();
        return new File(cacheDir, prefix(key) + position + ".exo");
    }

    @Override
    public NavigableMap<Long, File> getCachedSpans(String key) {
        NavigableMap<Long, File> spans = new TreeMap<>();
        String prefix = prefix(key);
        File[] files = cacheDir.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".exo"));
        for (File file : files != null ? files : new File[0]) {
            String name = file.getName();
            spans.put(Long.parseLong(name.substring(prefix.length(), name.length() - 4)), file);
        }
        return spans;
    }

    @Override
    public void removeResource(String key) {
        for (File file : getCachedSpans(key).values()) {
            file.delete();
        }
    }

    @Override
    public void release() {
    }
}
