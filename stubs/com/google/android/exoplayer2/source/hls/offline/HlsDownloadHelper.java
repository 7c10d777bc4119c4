// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): reads a Hls
// manifest and offers its video variants as tracks.
package com.google.android.exoplayer2.source.hls.offline;

import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.TrackKey;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;

public final class HlsDownloadHelper extends DownloadHelper {
    private final Uri uri;
    private final DataSource.Factory manifestDataSourceFactory;

    public HlsDownloadHelper(Uri uri, DataSource.Factory manifestDataSourceFactory) {
        this.uri = uri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    @Override
    protected void prepareInternal() {
        throw new UnsupportedOperationException("TODO issue 3");
    }

    @Override
    public int getPeriodCount() {
        throw new UnsupportedOperationException("TODO issue 3");
    }

    @Override
    public TrackGroupArray getTrackGroups(int periodIndex) {
        throw new UnsupportedOperationException("TODO issue 3");
    }

    @Override
    public DownloadAction getDownloadAction(byte[] data, List<TrackKey> trackKeys) {
        throw new UnsupportedOperationException("TODO issue 3");
    }

    @Override
    public DownloadAction getRemoveAction(byte[] data) {
        throw new UnsupportedOperationException("TODO issue 3");
    }
}
