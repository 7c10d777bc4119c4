// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a download of
// a single progressive file.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.IOException;

public final class ProgressiveDownloadAction extends DownloadAction {
    public static final String TYPE = "progressive";
    public static final int VERSION = 0;

    public static final Deserializer DESERIALIZER = new Deserializer(TYPE, VERSION) {
        @Override
        public DownloadAction readFromStream(int version, DataInputStream input) throws IOException {
            Uri uri = Uri.parse(input.readUTF());
            boolean isRemoveAction = input.readBoolean();
            return new ProgressiveDownloadAction(uri, isRemoveAction, readData(input));
        }
    };

    public ProgressiveDownloadAction(Uri uri, boolean isRemoveAction, byte[] data) {
        super(TYPE, VERSION, uri, isRemoveAction, data);
    }
}
