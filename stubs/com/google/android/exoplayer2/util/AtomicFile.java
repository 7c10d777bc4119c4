// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a file replaced
// as a whole. A write goes to the file while a backup of the old content is kept; the backup is
// dropped once the write ends, and restored by the next read if the write never ended.
package com.google.android.exoplayer2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AtomicFile {
    private final File baseName;
    private final File backupName;

    public AtomicFile(File baseName) {
        this.baseName = baseName;
        this.backupName = new File(baseName.getPath() + ".bak");
    }

    public OutputStream startWrite() throws IOException {
        if (baseName.exists() && !backupName.exists() && !baseName.renameTo(backupName)) {
            throw new IOException("Couldn't rename " + baseName + " to backup " + backupName);
        }
        File parent = baseName.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return new FileOutputStream(baseName);
    }

    public void endWrite(OutputStream stream) throws IOException {
        stream.close();
        backupName.delete();
    }

    public InputStream openRead() throws FileNotFoundException {
        if (backupName.exists()) {
            baseName.delete();
            backupName.renameTo(baseName);
        }
        return new FileInputStream(baseName);
    }
}
