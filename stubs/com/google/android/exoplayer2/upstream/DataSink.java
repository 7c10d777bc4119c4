// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): writes bytes.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSink {
    interface Factory {
        DataSink createDataSink();
    }

    void open(DataSpec dataSpec) throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
