// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a progressive
// file has one period with one group holding one format without a height.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.List;

public final class ProgressiveDownloadHelper extends DownloadHelper {
    private final Uri uri;

    public ProgressiveDownloadHelper(Uri uri) {
        this.uri = uri;
    }

    @Override
    protected void prepareInternal() {
        // Nothing to read: the file is downloaded whole.
    }

    @Override
    public int getPeriodCount() {
        return 1;
    }

    @Override
    public TrackGroupArray getTrackGroups(int periodIndex) {
        return new TrackGroupArray(new TrackGroup(new Format(Format.NO_VALUE, Format.NO_VALUE)));
    }

    @Override
    public DownloadAction getDownloadAction(byte[] data, List<TrackKey> trackKeys) {
        return new ProgressiveDownloadAction(uri, false, data);
    }

    @Override
    public DownloadAction getRemoveAction(byte[] data) {
        return new ProgressiveDownloadAction(uri, true, data);
    }
}
