// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a progressive
// file has one period with one group holding one format without a height.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.List;

public final class ProgressiveDownloadHelper extends DownloadHelper {
    private final Uri uri;

    public ProgressiveDownloadHelper(Uri uri) {
        this.uri = uri;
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
