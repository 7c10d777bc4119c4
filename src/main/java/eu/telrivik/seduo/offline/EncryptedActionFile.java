/*
 * Saves and restores the tracked DownloadInfo list as an encrypted file. The file holds a version
 * int, a count int, and then each serialized DownloadInfo. load and store go through AtomicFile,
 * so each store replaces the whole file, and both build their cipher through getCipher from the
 * same key.
 */
package eu.telrivik.seduo.offline;

import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.util.AtomicFile;
import com.google.android.exoplayer2.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedActionFile {

    /**
     * This version is written on every store; load rejects any higher version but accepts this one
     * or lower.
     */
    static final int VERSION = 0;

    private final AtomicFile atomicFile;
    private final File actionFile;
    private final byte[] secretKey;

    public EncryptedActionFile(File actionFile, byte[] secretKey) {
        this.actionFile = actionFile;
        this.atomicFile = new AtomicFile(actionFile);
        this.secretKey = secretKey;
    }

    /**
     * Loads {@link DownloadInfo}s from the action file. If the action file does not exist,
     * returns an empty array.
     *
     * @param deserializers Used to deserialize actions.
     * @return The loaded download infos.
     * @throws IOException If an error occurs reading the data.
     */
    public DownloadInfo[] load(DownloadAction.Deserializer... deserializers) throws IOException {
        if (!actionFile.exists()) {
            return new DownloadInfo[0];
        }
        CipherInputStream inputStream = null;
        try {
            inputStream = new CipherInputStream(atomicFile.openRead(), getCipher(Cipher.DECRYPT_MODE));
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            int version = dataInputStream.readInt();
            if (version > VERSION) {
                throw new IOException("Unsupported action file version: " + version);
            }
            // The stored count sets the array size; if any DownloadInfo fails to read, the
            // IOException propagates and nothing is returned.
            int actionCount = dataInputStream.readInt();
            DownloadInfo[] downloadInfos = new DownloadInfo[actionCount];

            for (int i = 0; i < downloadInfos.length; i++) {
				downloadInfos[i] = DownloadInfo.deserializeFromStream(deserializers, dataInputStream);
            }
            return downloadInfos;
        } finally {
            Util.closeQuietly(inputStream);
        }
    }

    /**
     * Writes the download infos to the action file. Overwrites the file if it already exists.
     *
     * @throws IOException If an error occurs writing the data.
     */
    public void store(DownloadInfo... downloadInfos) throws IOException {
        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new CipherOutputStream(atomicFile.startWrite(), getCipher(Cipher.ENCRYPT_MODE)));

            output.writeInt(VERSION);
            output.writeInt(downloadInfos.length);

            for (DownloadInfo downloadInfo : downloadInfos) {
                DownloadInfo.serializeToStream(downloadInfo, output);
            }
            // endWrite closes the stream and commits the file. output is cleared afterwards, so
            // the finally block closes the stream only when an exception came first.
            atomicFile.endWrite(output);
            output = null;
        } finally {
            Util.closeQuietly(output);
        }
    }

    /**
     * A fresh cipher is built for each call, and checked setup failures such as a bad key length
     * are rethrown as RuntimeException.
     */
    private Cipher getCipher(int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            SecretKey secretKeySpec = new SecretKeySpec(secretKey, cipher.getAlgorithm());
            cipher.init(mode, secretKeySpec, new IvParameterSpec(new byte[16]));
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

}
