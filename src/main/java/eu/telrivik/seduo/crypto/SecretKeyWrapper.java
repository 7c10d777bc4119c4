/*
 * Wraps and unwraps AES keys with an RSA key pair kept in the Android Keystore under a
 * caller-chosen alias. The constructor loads the keystore, generates the pair the first time the
 * alias is used, and holds both halves. wrap encrypts with the public key and unwrap decrypts with
 * the private key, and both share one Cipher that each call initialises again.
 */
package eu.telrivik.seduo.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecretKeyWrapper {

	private static final Logger log = LoggerFactory.getLogger(SecretKeyWrapper.class);

	private final KeyPair pair;
	private final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

	public SecretKeyWrapper(Context context, String alias) throws GeneralSecurityException, IOException {

		// Load, or generate
		final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		// A KeyStore must be loaded before any lookup; AndroidKeyStore takes no stream or
		// password, hence null.
		keyStore.load(null);
		if (!keyStore.containsAlias(alias)) {
			log.debug("KeyPair not in AndroidKeyStore, generating new one");
			generateKeyPair(context, alias);
		}
		log.debug("Reading KeyPair from AndroidKeyStore");
		// The cast assumes the alias holds a private key entry, which is what generateKeyPair
		// leaves there.
		final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
		pair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey(), privateKeyEntry.getPrivateKey());
		log.debug("Keypair successfully read from AndroidKeyStore");
	}

	private static void generateKeyPair(Context context, String alias)
			throws GeneralSecurityException {
		final AlgorithmParameterSpec spec = createKeyPairAlgorithmSpec(context, alias);
		final KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
		kpGenerator.initialize(spec);
		kpGenerator.generateKeyPair();
	}

	private static AlgorithmParameterSpec createKeyPairAlgorithmSpec(Context context, String alias) {
		// The pair may only be used with PKCS#1 padding, which matches the RSA/ECB/PKCS1Padding
		// transformation of the cipher field; any other padding would be refused when the cipher
		// is initialised.
		return new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
				.build();
	}

	public byte[] wrap(SecretKey secretKey) throws GeneralSecurityException {
		cipher.init(Cipher.WRAP_MODE, pair.getPublic());
		return cipher.wrap(secretKey);
	}

	public SecretKey unwrap(byte[] wrappedSecret) throws GeneralSecurityException {
		cipher.init(Cipher.UNWRAP_MODE, pair.getPrivate());
		return (SecretKey) cipher.unwrap(wrappedSecret, KeyProperties.KEY_ALGORITHM_AES, Cipher.SECRET_KEY);
	}
}
