/*
 * Supplies one AES key, cached in memory once loaded, whose RSA-wrapped form is kept in a file
 * named vault.key in the app's files directory. The first getKey call builds a SecretKeyWrapper,
 * creates and wraps a new key if that file is absent, then reads the file back and unwraps it;
 * later calls return the cached key.
 */
package eu.telrivik.seduo.crypto;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AesKeyProvider {
	private static final String TAG = AesKeyProvider.class.getName();
	/**
	 * Alias under which SecretKeyWrapper finds or creates its key pair, so the same pair unwraps
	 * the file on every run.
	 */
	private static final String KEY_ALIAS = "eu.telrivik.seduo." + AesKeyProvider.class.getName();

	public static final int KEY_SIZE = 128;

	private Context context;
	private SecretKey key;

	public AesKeyProvider(Context context) {
		this.context = context;
	}

	public SecretKey getKey() throws GeneralSecurityException, IOException {
		if (key == null) {
			File file = new File(context.getFilesDir(), "vault.key");
			loadOrGenerateKey(context, file);
		}
		return key;
	}

	private synchronized void loadOrGenerateKey(Context context, File file)
			throws GeneralSecurityException, IOException {
		final SecretKeyWrapper wrapper = new SecretKeyWrapper(context, KEY_ALIAS);

		if (!file.exists()) {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(KEY_SIZE);
			byte[] wrappedKey = wrapper.wrap(keyGenerator.generateKey());
			writeFile(file, wrappedKey);
		}
		// The key is always taken from the file, even right after writing it, so a fresh key and a
		// stored key both go through the same unwrap.
		byte[] wrappedKey = readFile(file);
		key = wrapper.unwrap(wrappedKey);
	}

	private static void writeFile(File file, byte[] data) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	private static byte[] readFile(File file) throws IOException {
		try (final InputStream in = new FileInputStream(file)) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[1024];
			while (true) {
				int s = in.read(buf);
				if (s == -1) {
					break;
				}
				out.write(buf, 0, s);
			}
			return out.toByteArray();
		}
	}
}
