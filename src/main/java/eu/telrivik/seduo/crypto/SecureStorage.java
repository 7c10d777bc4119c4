/*
 * Keeps byte values encrypted with AES/CBC in SharedPreferences, using the key from
 * AesKeyProvider. Each stored string is Base64 of a fresh random 16-byte IV followed by the
 * ciphertext. getItem splits that layout apart again and decrypts it, and returns null for a
 * missing key.
 */
package eu.telrivik.seduo.crypto;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.ArrayUtils;

public class SecureStorage {

	/**
	 * AES block size, and also the length of the prefix that getItem strips off as the IV.
	 */
	private static final int IV_LENGTH = 16;

	private final AesKeyProvider aesKeyProvider;
	private final SharedPreferences preferences;

	public SecureStorage(AesKeyProvider aesKeyProvider, SharedPreferences preferences) {
		this.aesKeyProvider = aesKeyProvider;
		this.preferences = preferences;
	}

	public boolean containsItem(String key) {
		return preferences.contains(key);
	}

	public void setItem(String key, String value) throws GeneralSecurityException, IOException {
		setItem(key, value.getBytes());
	}

	public void setItem(String key, byte[] value) throws GeneralSecurityException, IOException {
		byte[] iv = makeIv();
		final Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, iv);
		byte[] encryptedValue = cipher.doFinal(value);
		// The stored layout is the IV followed by the ciphertext: a 5-byte value pads to one
		// 16-byte block, so 32 bytes are Base64-encoded.
		byte[] ivPlusEncryptedValue = ArrayUtils.addAll(iv, encryptedValue);
		preferences.edit().putString(key, Base64.encodeToString(ivPlusEncryptedValue, Base64.DEFAULT)).apply();
	}

	/**
	 * Returns whether the key existed before removal; apply writes the change asynchronously.
	 */
	public boolean removeItem(String key) {
		if (containsItem(key)) {
			preferences.edit().remove(key).apply();
			return true;
		}
		return false;
	}

	public byte[] getItem(String key) throws GeneralSecurityException, IOException {
		String value = preferences.getString(key, null);
		if (value == null) {
			return null;
		}
		byte[] ivPlusEncryptedValue = Base64.decode(value, Base64.DEFAULT);
		byte[] iv = Arrays.copyOf(ivPlusEncryptedValue, IV_LENGTH);
		byte[] encryptedValue = Arrays.copyOfRange(ivPlusEncryptedValue, IV_LENGTH, ivPlusEncryptedValue.length);
		final Cipher cipher = getCipher(Cipher.DECRYPT_MODE, iv);
		return cipher.doFinal(encryptedValue);
	}

	/**
	 * Each call gets a new Cipher, initialised with the provider's key, so encryption and
	 * decryption never share cipher state.
	 */
	private Cipher getCipher(int mode, byte[] iv) throws GeneralSecurityException, IOException {
		SecretKey key = aesKeyProvider.getKey();
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher;
	}

	private byte[] makeIv() {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		return iv;
	}
}
