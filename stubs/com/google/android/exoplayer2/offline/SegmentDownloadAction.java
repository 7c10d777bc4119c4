// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a download of
// chosen tracks of a segmented stream.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import java.util.List;

public abstract class SegmentDownloadAction extends DownloadAction {
    public final List<StreamKey> keys;

    protected SegmentDownloadAction(String type, int version, Uri uri, boolean isRemoveAction, byte[] data, List<StreamKey> keys) {
        super(type, version, uri, isRemoveAction, data);
        this.keys = keys;
    }
}
