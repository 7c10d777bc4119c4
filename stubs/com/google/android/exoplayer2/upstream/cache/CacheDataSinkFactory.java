// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): writes into a
// cache, a new file every maxFileSize bytes.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CacheDataSinkFactory implements DataSink.Factory {
    private final Cache cache;
    private final long maxFileSize;

    public CacheDataSinkFactory(Cache cache, long maxFileSize) {
        this.cache = cache;
        this.maxFileSize = maxFileSize;
    }

    @Override
    public DataSink createDataSink() {
        return new DataSink() {
            private String key;
            private long position;
            private OutputStream file;
            private long fileBytes;

            @Override
            public void open(DataSpec dataSpec) {
                key = dataSpec.key != null ? dataSpec.key : dataSpec.uri.toString();
                position = dataSpec.absoluteStreamPosition;
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                while (length > 0) {
                    if (file == null || fileBytes == maxFileSize) {
                        close();
                        file = new FileOutputStream(cache.startFile(key, position));
                        fileBytes = 0;
                    }
                    int count = (int) Math.min(length, maxFileSize - fileBytes);
                    file.write(buffer, offset, count);
                    offset += count;
                    length -= count;
                    position += count;
                    fileBytes += count;
                }
            }

            @Override
            public void close() throws IOException {
                // Closing only closes the file, which this stub cache already lists as a span as
                // soon as it exists; ExoPlayer's sink also commits each finished file to the
                // cache.
                if (file != null) {
                    file.close();
                    file = null;
                }
            }
        };
    }
}
