// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a download of
// chosen tracks of a Hls stream.
package com.google.android.exoplayer2.source.hls.offline;

import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.SegmentDownloadAction;
import com.google.android.exoplayer2.offline.StreamKey;

import java.util.List;

public final class HlsDownloadAction extends SegmentDownloadAction {
    public static final String TYPE = "hls";
    public static final int VERSION = 0;

    public static final Deserializer DESERIALIZER = new SegmentDownloadActionDeserializer(TYPE, VERSION) {
        @Override
        protected DownloadAction createDownloadAction(Uri uri, boolean isRemoveAction, byte[] data, List<StreamKey> keys) {
            return new HlsDownloadAction(uri, isRemoveAction, data, keys);
        }
    };

    public HlsDownloadAction(Uri uri, boolean isRemoveAction, byte[] data, List<StreamKey> keys) {
        super(TYPE, VERSION, uri, isRemoveAction, data, keys);
    }
}
