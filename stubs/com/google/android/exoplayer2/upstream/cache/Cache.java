// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): stored content
// by key, as files that each hold the content from a stream position on.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.util.NavigableMap;

public interface Cache {
    /** A new file for the key's content from position on. */
    File startFile(String key, long position);

    /** The key's files by the stream position each starts at. */
    NavigableMap<Long, File> getCachedSpans(String key);

    void removeResource(String key);

    void release();
}
