// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): reads a Hls
// playlist; one period and one group holding a format per variant, with the height of its
// RESOLUTION. A media playlist is a single format without a height.
package com.google.android.exoplayer2.source.hls.offline;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.ManifestDownloadHelper;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsDownloadHelper extends ManifestDownloadHelper {
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    public HlsDownloadHelper(Uri uri, DataSource.Factory manifestDataSourceFactory) {
        super(uri, manifestDataSourceFactory);
    }

    @Override
    protected TrackGroupArray[] parse(byte[] manifest) throws IOException {
        String[] lines = new String(manifest, StandardCharsets.UTF_8).trim().split("\\s*\\n\\s*");
        if (!lines[0].startsWith("#EXTM3U")) {
            throw new IOException("Not a Hls playlist: " + uri);
        }
        List<Format> variants = new ArrayList<>();
        // Only variant lines become formats here; ExoPlayer 2.9 also gives the audio and subtitle
        // renditions groups of their own.
        for (int i = 0; i < lines.length - 1; i++) {
            if (lines[i].startsWith("#EXT-X-STREAM-INF:")) {
                Matcher resolution = RESOLUTION.matcher(lines[i]);
                boolean found = resolution.find();
                variants.add(new Format(found ? Integer.parseInt(resolution.group(1)) : Format.NO_VALUE,
                        found ? Integer.parseInt(resolution.group(2)) : Format.NO_VALUE));
            }
        }
        // A media playlist gets one format of unknown size here, while ExoPlayer 2.9 gives it no
        // track groups at all.
        if (variants.isEmpty()) {
            variants.add(new Format(Format.NO_VALUE, Format.NO_VALUE));
        }
        return new TrackGroupArray[] {new TrackGroupArray(new TrackGroup(variants.toArray(new Format[0])))};
    }

    @Override
    protected DownloadAction createAction(boolean isRemoveAction, byte[] data, List<StreamKey> keys) {
        return new HlsDownloadAction(uri, isRemoveAction, data, keys);
    }
}
