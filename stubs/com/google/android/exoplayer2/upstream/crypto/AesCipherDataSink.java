// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): encrypts what
// it writes to the wrapped sink, through scratch, with the cipher AesCipherDataSource decrypts.
package com.google.android.exoplayer2.upstream.crypto;

import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public final class AesCipherDataSink implements DataSink {
    private final byte[] secretKey;
    private final DataSink wrappedSink;
    private final byte[] scratch;
    private Cipher cipher;

    public AesCipherDataSink(byte[] secretKey, DataSink wrappedSink, byte[] scratch) {
        this.secretKey = secretKey;
        this.wrappedSink = wrappedSink;
        this.scratch = scratch;
    }

    @Override
    public void open(DataSpec dataSpec) throws IOException {
        cipher = AesCipherDataSource.cipher(Cipher.ENCRYPT_MODE, secretKey, dataSpec.key, dataSpec.absoluteStreamPosition);
        wrappedSink.open(dataSpec);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            // scratch must not be null here, while ExoPlayer's sink, given no scratch, encrypts in
            // the caller's buffer in place.
            int count = Math.min(length, scratch.length);
            try {
                cipher.update(buffer, offset, count, scratch, 0);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            wrappedSink.write(scratch, 0, count);
            offset += count;
            length -= count;
        }
    }

    @Override
    public void close() throws IOException {
        cipher = null;
        wrappedSink.close();
    }
}
