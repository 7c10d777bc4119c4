/*
 * Wires encrypted offline playback and download support into the shared DataSourceUtil player
 * plumbing. The constructor installs a factory builder that reads a URI's content from its own
 * download cache when both an AES key and a cache exist, and otherwise plays from the default
 * sources. The download manager, tracker and cache map are built lazily, on the first call that
 * needs them, and only once the key provider yields a key. Downloaded bytes go from the network
 * through an AES-encrypting sink into a per-URI cache, and later reads pass through an
 * AES-decrypting file source with the same key.
 */
package eu.telrivik.seduo.offline;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloaderConstructorHelper;
import com.google.android.exoplayer2.offline.ProgressiveDownloadAction;
import com.google.android.exoplayer2.source.dash.offline.DashDownloadAction;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloadAction;
import com.google.android.exoplayer2.source.smoothstreaming.offline.SsDownloadAction;
import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.crypto.AesCipherDataSink;
import com.google.android.exoplayer2.upstream.crypto.AesCipherDataSource;

import eu.telrivik.seduo.crypto.AesKeyProvider;
import eu.telrivik.video.exoplayer.DataSourceUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoDownloadModule {

    private static final Logger log = LoggerFactory.getLogger(VideoDownloadModule.class);

    private static final int MAX_SIMULTANEOUS_DOWNLOADS = 2;
    /**
     * Size in bytes (131072) of the scratch buffer that each encrypting sink gets. A new buffer is
     * allocated for every sink created.
     */
    private static final int CIPHER_DATA_SINK_SCRATCH_SIZE = 0x20000;

    /**
     * The download manager persists its pending actions in this file under getFilesDir(), so
     * queued downloads survive a restart.
     */
    private static final String DOWNLOAD_ACTION_FILE = "actions";
    /**
     * Kept separate from the manager's action file, because the tracker keeps its own persisted
     * record of actions.
     */
    private static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";
    /**
     * Restores persisted actions of each supported stream type. The same array is given to both
     * the manager and the tracker, so both can read the same action formats.
     */
    private static final DownloadAction.Deserializer[] DOWNLOAD_DESERIALIZERS = new DownloadAction.Deserializer[]{
            DashDownloadAction.DESERIALIZER,
            HlsDownloadAction.DESERIALIZER,
            SsDownloadAction.DESERIALIZER,
            ProgressiveDownloadAction.DESERIALIZER
    };

    private final Context context;
    private final AesKeyProvider aesKeyProvider;
    private final DataSourceUtil.DefaultFactoryBuilder dataSourceFactoryBuilder;

    /**
     * These three stay null until initDownloadManagerIfNecessary succeeds. While downloadCacheMap
     * is null, the factory builder below never uses a cache.
     */
    private DownloadManager downloadManager;
    private DownloadTracker downloadTracker;
    private DownloadCacheMap downloadCacheMap;

    public VideoDownloadModule(Context applicationContext, AesKeyProvider aesKeyProvider) {
        this.context = applicationContext;
        this.aesKeyProvider = aesKeyProvider;
        this.dataSourceFactoryBuilder = new DataSourceUtil.DefaultFactoryBuilder() {
            @Override
            public DataSource.Factory build(Context context, Uri uri, DefaultBandwidthMeter meter, Map<String, String> httpHeaders) {
                // The network/default factory is built first, so it can serve as the upstream of
                // the cache reader or be returned unchanged.
                DataSource.Factory defaultFactory = super.build(context, uri, meter, httpHeaders);
                byte[] encryptionKey = getSecretKey();
                // Each URI has its own cache. A null result means nothing was downloaded for this
                // URI, and playback falls through to the default factory.
                Cache cache = downloadCacheMap != null ? downloadCacheMap.get(uri) : null;
                if (encryptionKey != null && cache != null) {
                    // using the local cache provides support for downloaded content
                    return buildReadOnlyCacheDataSource(defaultFactory, cache, encryptionKey);
                } else {
                    // the encryption key has not been retrieved yet or we have no cache
                    return defaultFactory;
                }
            }
        };
        // From this point on, every factory built through DataSourceUtil goes through the override
        // above.
        DataSourceUtil.setFactoryBuilder(dataSourceFactoryBuilder);
        // The first offline key lookup triggers lazy initialisation of the download manager.
        // Without a key there is no tracker and no offline content, so every stream is played whole.
        DataSourceUtil.setOfflineStreamKeysProvider(uri -> {
            DownloadTracker tracker = getDownloadTracker();
            return tracker != null ? tracker.getOfflineStreamKeys(uri) : Collections.emptyList();
        });
    }

    /**
     * Returns null when no encryption key could be obtained. Callers must handle a missing
     * tracker.
     */
    public DownloadTracker getDownloadTracker() {
        initDownloadManagerIfNecessary();
        return downloadTracker;
    }

    /**
     * Returns null under the same condition as getDownloadTracker.
     */
    public DownloadManager getDownloadManager() {
        initDownloadManagerIfNecessary();
        return downloadManager;
    }

    /**
     * Synchronized so that concurrent first callers create a single manager and tracker. If the
     * key lookup fails, nothing is stored, and the next call tries again.
     */
    private synchronized void initDownloadManagerIfNecessary() {
        if (downloadManager != null) {
            return;
        }
        byte[] encryptionKey = getSecretKey();
        if (encryptionKey == null) {
            // no offline download support without encryption key
            return;
        }
        // The cache map must exist before the helper factory and tracker are built, because both
        // are handed this instance.
        this.downloadCacheMap = new DownloadCacheMap(context, aesKeyProvider);
        DownloaderConstructorHelper.Factory factory = new DownloaderConstructorHelperFactory(context, encryptionKey, dataSourceFactoryBuilder, downloadCacheMap);
        File downloadActionsFile = new File(context.getFilesDir(), DOWNLOAD_ACTION_FILE);
        downloadManager = new DownloadManager(factory, MAX_SIMULTANEOUS_DOWNLOADS, 5, downloadActionsFile, DOWNLOAD_DESERIALIZERS);

        // The tracker gets a plain HTTP factory with no bandwidth meter and no extra headers, so
        // its requests bypass the offline cache.
        downloadTracker = new DownloadTracker(context, downloadCacheMap,
                dataSourceFactoryBuilder.buildHttp(context, null, null),
                new File(context.getFilesDir(), DOWNLOAD_TRACKER_ACTION_FILE),
                encryptionKey,
                DOWNLOAD_DESERIALIZERS);
        // Registering the tracker as a listener lets it observe every task state change the
        // manager reports.
        downloadManager.addListener(downloadTracker);
    }

    /**
     * The provider is queried again on every call, including each factory build, rather than the
     * bytes being kept. Any GeneralSecurityException or IOException is logged and turned into
     * null, and callers treat null as "downloads unsupported".
     */
    private byte[] getSecretKey() {
        try {
            return aesKeyProvider.getKey().getEncoded();
        } catch (GeneralSecurityException | IOException e) {
            log.error("Failed to get encryption key from provider, we won't support downloads", e);
            return null;
        }
    }

    /**
     * Gives each download action a helper bound to the cache of that action's URI. The helper
     * downloads over HTTP, writes through an encrypting sink and reads cached data back through a
     * decrypting file source.
     */
    private static final class DownloaderConstructorHelperFactory implements DownloaderConstructorHelper.Factory {

        private final Context context;
        private final byte[] secretKey;
        private final DataSourceUtil.DefaultFactoryBuilder dataSourceFactoryBuilder;
        private final DownloadCacheMap cacheMap;


        public DownloaderConstructorHelperFactory(Context context, byte[] secretKey, DataSourceUtil.DefaultFactoryBuilder factoryBuilder, DownloadCacheMap cacheMap) {
            this.context = context;
            this.secretKey = secretKey;
            this.dataSourceFactoryBuilder = factoryBuilder;
            this.cacheMap = cacheMap;
        }

        @Override
        public DownloaderConstructorHelper createDownloaderConstructorHelper(DownloadAction action) {
            // getOrCreate, unlike the get used during playback, makes a cache for a URI that has
            // none yet, so the first download of a URI creates its storage.
            Cache cache = cacheMap.getOrCreate(action.uri);
            return new DownloaderConstructorHelper(
                    cache,
                    dataSourceFactoryBuilder.buildHttp(context, null, null),
                    buildDecryptingFileDataSourceFactory(secretKey),
                    buildEncryptingCacheDataSinkFactory(cache, secretKey),
                    null
            );
        }
    }

    /**
     * Cache files are split at 2097152 bytes (2 MiB). Each created sink wraps a fresh cache sink
     * in AES encryption using the shared key.
     */
    private static DataSink.Factory buildEncryptingCacheDataSinkFactory(Cache cache, byte[] secretKey) {
        CacheDataSinkFactory cacheDataSinkFactory =
                new CacheDataSinkFactory(cache, 2097152L);
        return () -> new AesCipherDataSink(secretKey, cacheDataSinkFactory.createDataSink(), new byte[CIPHER_DATA_SINK_SCRATCH_SIZE]);
    }

    private static DataSource.Factory buildDecryptingFileDataSourceFactory(byte[] secretKey) {
        FileDataSourceFactory upstreamFactory = new FileDataSourceFactory();
        // Each call wraps a new FileDataSource, so the cache files written by the encrypting sink
        // are decrypted on read.
        return () -> new AesCipherDataSource(secretKey, upstreamFactory.createDataSource());
    }

    /**
     * Passing a null sink factory means playback never writes into the cache; it only reads
     * downloaded data. With FLAG_IGNORE_CACHE_ON_ERROR, a cache read error makes the source
     * continue from the upstream factory.
     */
    private static CacheDataSourceFactory buildReadOnlyCacheDataSource(
            DataSource.Factory upstreamFactory, Cache cache, byte[] secretKey) {
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                buildDecryptingFileDataSourceFactory(secretKey),
                null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                null);
    }
}
