// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): reads a key
// the cache holds through the cache read source, file by file, and any other key from upstream.
// With FLAG_IGNORE_CACHE_ON_ERROR a failing cache read goes on from upstream at that position.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class CacheDataSource implements DataSource {
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    /**
     * Has no methods here, so nothing is ever told of cached bytes read, while ExoPlayer's
     * listener reports them.
     */
    public interface EventListener {
    }

    private final Cache cache;
    private final DataSource upstream;
    private final DataSource cacheReadSource;
    private final boolean ignoreCacheOnError;
    private DataSource current;
    private Uri uri;
    private String key;
    private long position;
    private long bytesRemaining;

    public CacheDataSource(Cache cache, DataSource upstream, DataSource cacheReadSource, int flags) {
        this.cache = cache;
        this.upstream = upstream;
        this.cacheReadSource = cacheReadSource;
        this.ignoreCacheOnError = (flags & FLAG_IGNORE_CACHE_ON_ERROR) != 0;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        key = dataSpec.key != null ? dataSpec.key : uri.toString();
        position = dataSpec.position;
        bytesRemaining = dataSpec.length;
        // Any file cached for the key sends the whole read to the cache, so an uncached gap fails,
        // or with the flag hands the rest to upstream; ExoPlayer's CacheDataSource instead reads
        // each uncached range from upstream and then goes back to the cache.
        Map.Entry<Long, File> last = cache.getCachedSpans(key).lastEntry();
        if (last == null) {
            return openUpstream();
        }
        if (bytesRemaining == C.LENGTH_UNSET) {
            bytesRemaining = Math.max(0, last.getKey() + last.getValue().length() - position);
        }
        try {
            openCacheFile();
        } catch (IOException e) {
            fallBackToUpstream(e);
        }
        return bytesRemaining;
    }

    private long openUpstream() throws IOException {
        current = upstream;
        return upstream.open(new DataSpec(uri, position, bytesRemaining, key));
    }

    /** Opens the cache file that holds position, from there on. */
    private void openCacheFile() throws IOException {
        Map.Entry<Long, File> span = cache.getCachedSpans(key).floorEntry(position);
        long offset = span == null ? 0 : position - span.getKey();
        if (span == null || span.getValue().length() <= offset) {
            throw new IOException("Not cached: " + key + " at " + position);
        }
        current = cacheReadSource;
        long length = span.getValue().length() - offset;
        cacheReadSource.open(new DataSpec(Uri.fromFile(span.getValue()), position, offset,
                bytesRemaining == C.LENGTH_UNSET ? length : Math.min(length, bytesRemaining), key));
    }

    private void fallBackToUpstream(IOException e) throws IOException {
        if (!ignoreCacheOnError) {
            throw e;
        }
        try {
            cacheReadSource.close();
        } catch (IOException ignored) {
            // Upstream takes over.
        }
        openUpstream();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int read;
        try {
            read = current.read(buffer, offset, readLength);
            if (read == C.RESULT_END_OF_INPUT && current == cacheReadSource) {
                cacheReadSource.close();
                openCacheFile();
                return read(buffer, offset, readLength);
            }
        } catch (IOException e) {
            if (current != cacheReadSource) {
                throw e;
            }
            fallBackToUpstream(e);
            return read(buffer, offset, readLength);
        }
        if (read > 0) {
            position += read;
            if (bytesRemaining != C.LENGTH_UNSET) {
                bytesRemaining -= read;
            }
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        DataSource source = current;
        current = null;
        if (source != null) {
            source.close();
        }
    }
}
