// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): decrypts what
// it reads from upstream. AES/CTR, its nonce taken from the cache key and its counter from the
// absolute stream position, so any position can be read and a stream may span several files.
package com.google.android.exoplayer2.upstream.crypto;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipherDataSource implements DataSource {
    private final byte[] secretKey;
    private final DataSource upstream;
    private Cipher cipher;

    public AesCipherDataSource(byte[] secretKey, DataSource upstream) {
        this.secretKey = secretKey;
        this.upstream = upstream;
    }

    /** A cipher for the stream of key, at position. */
    static Cipher cipher(int mode, byte[] secretKey, String key, long position) throws IOException {
        try {
            byte[] nonce = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            byte[] iv = ByteBuffer.allocate(16).put(nonce, 0, 8).putLong(position / 16).array();
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(secretKey, "AES"), new IvParameterSpec(iv));
            cipher.update(new byte[(int) (position % 16)]);
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long length = upstream.open(dataSpec);
        cipher = cipher(Cipher.DECRYPT_MODE, secretKey, dataSpec.key, dataSpec.absoluteStreamPosition);
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = upstream.read(buffer, offset, readLength);
        if (read > 0) {
            try {
                cipher.update(buffer, offset, read, buffer, offset);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public void close() throws IOException {
        cipher = null;
        upstream.close();
    }
}
