// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): reads a range of
// a local file.
package com.google.android.exoplayer2.upstream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class FileDataSource extends InputStreamDataSource {
    public FileDataSource() {
        super(null);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        File file = new File(dataSpec.uri.getPath());
        if (file.length() < dataSpec.position) {
            throw new java.io.EOFException();
        }
        return openStream(dataSpec, new FileInputStream(file), dataSpec.position, file.length() - dataSpec.position);
    }
}
