// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): reads a Ss
// manifest; one period, each StreamIndex a group, each QualityLevel a format with its MaxHeight.
package com.google.android.exoplayer2.source.smoothstreaming.offline;

import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.ManifestDownloadHelper;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.List;

public final class SsDownloadHelper extends ManifestDownloadHelper {
    public SsDownloadHelper(Uri uri, DataSource.Factory manifestDataSourceFactory) {
        super(uri, manifestDataSourceFactory);
    }

    @Override
    protected TrackGroupArray[] parse(byte[] manifest) throws IOException {
        return new TrackGroupArray[] {groups(parseXml(manifest), "StreamIndex", "QualityLevel", "MaxWidth", "MaxHeight")};
    }

    @Override
    protected DownloadAction createAction(boolean isRemoveAction, byte[] data, List<StreamKey> keys) {
        return new SsDownloadAction(uri, isRemoveAction, data, keys);
    }
}
