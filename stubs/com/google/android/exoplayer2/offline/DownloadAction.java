// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a request to
// download or remove the content of a URI, with the app's data attached.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DownloadAction {
    public abstract static class Deserializer {
        public final String type;
        public final int version;

        public Deserializer(String type, int version) {
            this.type = type;
            this.version = version;
        }

        public abstract DownloadAction readFromStream(int version, DataInputStream input) throws IOException;
    }

    public final String type;
    public final int version;
    public final Uri uri;
    public final boolean isRemoveAction;
    public final byte[] data;

    protected DownloadAction(String type, int version, Uri uri, boolean isRemoveAction, byte[] data) {
        this.type = type;
        this.version = version;
        this.uri = uri;
        this.isRemoveAction = isRemoveAction;
        this.data = data != null ? data : new byte[0];
    }

    /** Reads one action written by serializeToStream, and nothing past it. */
    public static DownloadAction deserializeFromStream(Deserializer[] deserializers, InputStream input) throws IOException {
        DataInputStream dataInput = new DataInputStream(input); // does not buffer
        String type = dataInput.readUTF();
        int version = dataInput.readInt();
        for (Deserializer deserializer : deserializers) {
            if (deserializer.type.equals(type) && deserializer.version >= version) {
                return deserializer.readFromStream(version, dataInput);
            }
        }
        throw new IOException("No deserializer for " + type + " version " + version);
    }

    public static void serializeToStream(DownloadAction action, OutputStream output) throws IOException {
        DataOutputStream dataOutput = new DataOutputStream(output);
        dataOutput.writeUTF(action.type);
        dataOutput.writeInt(action.version);
        action.writeToStream(dataOutput);
        dataOutput.flush();
    }

    /** Writes the URI, the remove flag and the data; deserializers read them back in this order. */
    protected void writeToStream(DataOutputStream output) throws IOException {
        output.writeUTF(uri.toString());
        output.writeBoolean(isRemoveAction);
        output.writeInt(data.length);
        output.write(data);
    }

    protected static byte[] readData(DataInputStream input) throws IOException {
        byte[] data = new byte[input.readInt()];
        input.readFully(data);
        return data;
    }
}
