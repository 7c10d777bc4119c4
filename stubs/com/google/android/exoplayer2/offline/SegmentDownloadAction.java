// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a download of
// chosen tracks of a segmented stream.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads stream keys after the base action's fields. Unlike ExoPlayer, the constructor
 * keeps the given list as is: it is not copied or sorted, and remove actions may carry keys.
 */
public abstract class SegmentDownloadAction extends DownloadAction {
    /** Reads what writeToStream wrote and hands it to the subclass's constructor. */
    protected abstract static class SegmentDownloadActionDeserializer extends Deserializer {
        public SegmentDownloadActionDeserializer(String type, int version) {
            super(type, version);
        }

        @Override
        public final DownloadAction readFromStream(int version, DataInputStream input) throws IOException {
            Uri uri = Uri.parse(input.readUTF());
            boolean isRemoveAction = input.readBoolean();
            byte[] data = readData(input);
            List<StreamKey> keys = new ArrayList<>();
            for (int count = input.readInt(); count > 0; count--) {
                keys.add(new StreamKey(input.readInt(), input.readInt(), input.readInt()));
            }
            return createDownloadAction(uri, isRemoveAction, data, keys);
        }

        protected abstract DownloadAction createDownloadAction(Uri uri, boolean isRemoveAction, byte[] data, List<StreamKey> keys);
    }

    public final List<StreamKey> keys;

    protected SegmentDownloadAction(String type, int version, Uri uri, boolean isRemoveAction, byte[] data, List<StreamKey> keys) {
        super(type, version, uri, isRemoveAction, data);
        this.keys = keys;
    }

    @Override
    protected void writeToStream(DataOutputStream output) throws IOException {
        super.writeToStream(output);
        output.writeInt(keys.size());
        for (StreamKey key : keys) {
            output.writeInt(key.periodIndex);
            output.writeInt(key.groupIndex);
            output.writeInt(key.trackIndex);
        }
    }
}
