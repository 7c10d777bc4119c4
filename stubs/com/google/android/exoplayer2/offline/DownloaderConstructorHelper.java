// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): what a
// downloader needs: the cache, the upstream source and the cache write sink. A download only
// copies, so the cache read source is not kept.
package com.google.android.exoplayer2.offline;

import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;

public final class DownloaderConstructorHelper {
    public interface Factory {
        DownloaderConstructorHelper createDownloaderConstructorHelper(DownloadAction action);
    }

    private final Cache cache;
    private final DataSource.Factory upstreamFactory;
    private final DataSink.Factory cacheWriteDataSinkFactory;

    public DownloaderConstructorHelper(Cache cache, DataSource.Factory upstreamFactory,
                                       DataSource.Factory cacheReadDataSourceFactory,
                                       DataSink.Factory cacheWriteDataSinkFactory,
                                       Object priorityTaskManager) {
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
        this.cacheWriteDataSinkFactory = cacheWriteDataSinkFactory;
    }

    public Cache getCache() {
        return cache;
    }

    public DataSource createUpstreamDataSource() {
        return upstreamFactory.createDataSource();
    }

    public DataSink createCacheWriteDataSink() {
        return cacheWriteDataSinkFactory.createDataSink();
    }
}
