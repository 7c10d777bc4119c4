// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a request to
// download or remove the content of a URI, with the app's data attached.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import java.io.DataInputStream;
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

    public static DownloadAction deserializeFromStream(Deserializer[] deserializers, InputStream input) throws IOException {
        throw new UnsupportedOperationException("TODO issue 3");
    }

    public static void serializeToStream(DownloadAction action, OutputStream output) throws IOException {
        throw new UnsupportedOperationException("TODO issue 3");
    }
}
