// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): reads asset and
// content URIs itself and hands file and http(s) URIs to a file source and the given http source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public final class DefaultDataSource extends InputStreamDataSource {
    private final Context context;
    private final DataSource httpDataSource;
    private DataSource opened;

    public DefaultDataSource(Context context, DefaultBandwidthMeter meter, DataSource httpDataSource) {
        super(meter);
        this.context = context.getApplicationContext();
        this.httpDataSource = httpDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            opened = httpDataSource;
        } else if (scheme == null || "file".equals(scheme)) {
            opened = new FileDataSource();
        } else if ("asset".equals(scheme)) {
            return openStream(dataSpec, context.getAssets().open(uri.getPath().replaceFirst("^/", "")), dataSpec.position, C.LENGTH_UNSET);
        } else if ("content".equals(scheme)) {
            return openStream(dataSpec, context.getContentResolver().openInputStream(uri), dataSpec.position, C.LENGTH_UNSET);
        } else {
            // Any other scheme fails here. ExoPlayer hands such a scheme to the given base source,
            // as it does http(s), and reads data and rawresource URIs itself.
            throw new IOException("Unsupported URI scheme: " + uri);
        }
        return opened.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return opened != null ? opened.read(buffer, offset, readLength) : super.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return opened != null ? opened.getUri() : super.getUri();
    }

    @Override
    public void close() throws IOException {
        DataSource source = opened;
        opened = null;
        if (source != null) {
            source.close();
        } else {
            super.close();
        }
    }
}
