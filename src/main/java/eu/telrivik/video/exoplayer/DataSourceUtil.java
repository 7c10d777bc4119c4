package eu.telrivik.video.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds the data sources that playback and downloads read through. The app replaces the builder
 * to read downloaded content from its caches, and supplies the stream keys of offline content.
 */
public class DataSourceUtil {

    public interface OfflineStreamKeysProvider {
        List<StreamKey> getOfflineStreamKeys(Uri uri);
    }

    /**
     * Reads file, asset and content URIs locally and http(s) URIs over the network with the given
     * headers. The meter, if any, counts the bytes read.
     */
    public static class DefaultFactoryBuilder {
        public DataSource.Factory build(Context context, Uri uri, DefaultBandwidthMeter meter, Map<String, String> httpHeaders) {
            return new DefaultDataSourceFactory(context, meter, buildHttp(context, meter, httpHeaders));
        }

        public DataSource.Factory buildHttp(Context context, DefaultBandwidthMeter meter, Map<String, String> httpHeaders) {
            return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "Seduo"), meter, httpHeaders);
        }
    }

    private static DefaultFactoryBuilder factoryBuilder = new DefaultFactoryBuilder();
    private static OfflineStreamKeysProvider offlineStreamKeysProvider;

    private DataSourceUtil() {
    }

    public static void setFactoryBuilder(DefaultFactoryBuilder builder) {
        factoryBuilder = builder;
    }

    public static DataSource.Factory getDefaultDataSourceFactory(Context context, Uri uri, DefaultBandwidthMeter meter, Map<String, String> httpHeaders) {
        return factoryBuilder.build(context, uri, meter, httpHeaders);
    }

    public static void setOfflineStreamKeysProvider(OfflineStreamKeysProvider provider) {
        offlineStreamKeysProvider = provider;
    }

    /**
     * Without a provider there is no offline content, so every stream is played whole.
     */
    public static List<StreamKey> getOfflineStreamKeys(Uri uri) {
        return offlineStreamKeysProvider != null ? offlineStreamKeysProvider.getOfflineStreamKeys(uri) : Collections.emptyList();
    }
}
