package eu.telrivik.seduo.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import eu.telrivik.seduo.crypto.AesKeyProvider;
import eu.telrivik.seduo.crypto.SecureStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one encrypted ExoPlayer SimpleCache per video URL. Each cache lives in its own directory,
 * named by a random UUID. The URL-to-UUID mapping is persisted in SecureStorage, so the same URL
 * finds its directory again after a restart.
 */
public class DownloadCacheMap {
    private final static String DIRECTORY_NAMES_KEY = "downloadCacheDirectoryNames";
    private final static Logger log = LoggerFactory.getLogger(DownloadCacheMap.class);

    private final Context context;
    private final AesKeyProvider aesKeyProvider;
    private final SecureStorage secureStorage;
    private ConcurrentMap<Uri, Cache> cacheMap = new ConcurrentHashMap<>();
    private ConcurrentMap<String, UUID> directoryNamesMap;
    private File downloadDirectory;

    private final Handler fileIOHandler;

    DownloadCacheMap(Context context, AesKeyProvider aesKeyProvider) {
        this.context = context;
        this.aesKeyProvider = aesKeyProvider;
        this.secureStorage = new SecureStorage(
                aesKeyProvider,
                context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE)
        );
        // Saving the mappings and deleting directories run on this dedicated thread, in the order
        // they were posted, so they never block the caller.
        HandlerThread handlerThread = new HandlerThread("DownloadCacheMap I/O");
        handlerThread.start();
        fileIOHandler = new Handler(handlerThread.getLooper());
        // This must run before any getDirectoryName call, because that method dereferences
        // directoryNamesMap.
        loadDirectoryNames();
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            // The last entry of getExternalFilesDirs is preferred. If external storage is not
            // mounted, or that entry is null, internal files are used instead. The choice is made
            // once and kept for this object's lifetime.
            File[] directories = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);

            File fileDirectory = null;
            if (isExternalStorageWritable()) {
                fileDirectory = directories[directories.length - 1];
            }

            if (fileDirectory == null) {
                fileDirectory = context.getFilesDir();
            }

            downloadDirectory = new File(fileDirectory, Environment.DIRECTORY_DOWNLOADS);
        }

        return downloadDirectory;
    }


    /**
     * @param videoUrl      Url of video
     * @param createMissing {@code true} to create if cache doesn't exist, {@code false} to not create
     * @return File cache, or {@code null} if cache doesn't exist and {@code createMissing} is {@code false}
     */
    private synchronized Cache createCache(Uri videoUrl, boolean createMissing) {
        // Even when createMissing is false and null is returned, this can assign and persist a new
        // UUID for an unseen URL.
        File cacheDir = new File(getDownloadDirectory(), getDirectoryName(videoUrl));
        if (!cacheDir.exists()) {
            if (createMissing) {
                cacheDir.mkdir();
            } else {
                return null;
            }
        }

        byte[] encryptionKey;
        try {
            // A failed key fetch returns null and nothing is stored in cacheMap, so the next call
            // tries again.
            Key key = aesKeyProvider.getKey();
            encryptionKey = key.getEncoded();
        } catch (GeneralSecurityException | IOException e) {
            log.error("Failed to get encryption key from provider, we won't cache videos", e);
            return null;
        }

        // NoOpCacheEvictor never evicts anything, so downloaded content stays on disk until remove
        // deletes the directory.
        return new SimpleCache(cacheDir, new NoOpCacheEvictor(), encryptionKey);
    }

    /**
     * @param videoUrl      Url of video
     * @param createMissing {@code true} to create if cache doesn't exist, {@code false} to not create
     * @return File cache, or {@code null} if cache doesn't exist and {@code createMissing} is {@code false}
     */
    private Cache getInternal(Uri videoUrl, boolean createMissing) {
        Cache cache = cacheMap.get(videoUrl);
        if (cache == null) {
            cache = createCache(videoUrl, createMissing);
            // A null result is not stored, so a later getOrCreate can still create the cache.
            if (cache != null) {
                cacheMap.put(videoUrl, cache);
            }
        }
        return cache;
    }


    /**
     * @param videoUrl Url of video
     * @return The cached result if it was cached or it is possible to create it, else it will return {@code null}
     */
    public Cache getOrCreate(Uri videoUrl) {
        return getInternal(videoUrl, true);
    }

    /**
     * @param videoUrl Url of video
     * @return Cache, or {@code null} if its directory doesn't exist or the cache is not possible to create
     */
    public Cache get(Uri videoUrl) {
        return getInternal(videoUrl, false);
    }

    /**
     * @param videoUrl Url of video that should have its folder file check
     * @return {@code true} if folder exists and has files in it, otherwise false
     */
    public boolean checkFilesExists(Uri videoUrl) {
        File cacheDir = new File(getDownloadDirectory(), getDirectoryName(videoUrl));
        if (!cacheDir.exists()) {
            // The directory is gone, so a stale instance is released and dropped. A later
            // getOrCreate then builds a fresh one.
            Cache cache = cacheMap.get(videoUrl);
            if (cache != null) {
                cache.release();
                cacheMap.remove(videoUrl);
            }

            return false;
        } else {
            File[] allFiles = cacheDir.listFiles();
            // An empty or unlistable directory counts as not downloaded. Deletion runs
            // asynchronously, and false is returned before it finishes.
            if (allFiles == null || allFiles.length == 0) {
                this.remove(videoUrl, exception -> {
                    if (exception != null) {
                        log.error("Failed to delete directory", exception);
                    }
                });
                return false;
            } else {
                return true;
            }
        }
    }


    interface Callback {
        /**
         * @param error {@code null} if success, otherwise contains the error
         */
        void call(Throwable error);
    }

    /**
     * Remove cache
     *
     * @param videoUrl Url of video
     */
    public void remove(Uri videoUrl, Callback cb) {
        // This uses get, not getOrCreate, so a missing directory reports success without creating
        // anything.
        Cache cache = get(videoUrl);
        if (cache == null) {
            cb.call(null);
            return;
        }

        File cacheDir = new File(getDownloadDirectory(), getDirectoryName(videoUrl));

        // The callback runs on the caller's looper thread, or on the main thread if the caller has
        // no looper.
        final Handler callbackHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

        fileIOHandler.post(() -> {
            try {
                // The cache is released and its map entry dropped before its files are deleted,
                // so a failed deletion leaves no released cache in the map.
                cache.release();
                cacheMap.remove(videoUrl);
                deleteDirectory(cacheDir);
                callbackHandler.post(() -> {
                    cb.call(null);
                });
            } catch (Exception e) {
                callbackHandler.post(() -> {
                    cb.call(e);
                });
            }
        });
    }

    /**
     * @param videoUrl Url of video
     * @return A unique but deterministic directory name for the url
     */
    private String getDirectoryName(Uri videoUrl) {
        // Lookup uses the string form, so Uris that print identically share one directory. If the
        // stored mapping is lost, old directories are no longer found and new UUIDs are assigned.
        String key = videoUrl.toString();
        UUID name = directoryNamesMap.get(key);
        if (name == null) {
            name = UUID.randomUUID();
            directoryNamesMap.put(key, name);
            saveDirectoryNames();
        }
        return name.toString();
    }

    private void loadDirectoryNames() {
        try {
            byte[] data = secureStorage.getItem(DIRECTORY_NAMES_KEY);
            if (data == null) {
                directoryNamesMap = new ConcurrentHashMap<>();
            } else {
                final ByteArrayInputStream bs = new ByteArrayInputStream(data);
                final ObjectInputStream is = new ObjectInputStream(bs);

                // The stored bytes must be a serialized Map<String, UUID>, as written by
                // saveDirectoryNames.
                Map<String, UUID> nameMap = (Map<String, UUID>) is.readObject();
                directoryNamesMap = new ConcurrentHashMap<>(nameMap);
            }
        } catch (ClassNotFoundException | GeneralSecurityException | IOException e) {
            log.error("Failed to load directory name to video url mappings", e);
            // Any load failure starts from an empty mapping.
            directoryNamesMap = new ConcurrentHashMap<>();
        }
    }

    private void saveDirectoryNames() {
        // A copy is taken on the calling thread. Because posted writes run in order, the latest
        // snapshot is the last one written.
        Map<String, UUID> nameMap = new HashMap<>();
        for (Map.Entry<String, UUID> entry : directoryNamesMap.entrySet()) {
            nameMap.put(entry.getKey(), entry.getValue());
        }

        fileIOHandler.post(() -> {
            try {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                ObjectOutputStream os = new ObjectOutputStream(bs);

                os.writeObject(nameMap);

                secureStorage.setItem(DIRECTORY_NAMES_KEY, bs.toByteArray());
            } catch (GeneralSecurityException | IOException e) {
                log.error("Failed to save directory name to video url mappings", e);
            }
        });
    }

    /**
     * Only direct children are deleted, so a non-empty subdirectory makes this throw. If the
     * listing returns null, nothing is deleted and no error is raised.
     */
    private void deleteDirectory(File directory) throws IOException {
        File[] contents = directory.listFiles();
        if (contents == null) {
            return;
        }

        for (File file : contents) {
            if (!file.delete()) {
                throw new IOException(String.format("Failed to contents of directory %s", file.toString()));
            }
        }

        if (!directory.delete()) {
            throw new IOException("Failed to delete directory");
        }
    }

}
