/*
 * Bridges a key-value store to JavaScript under the name SecureStorage, backed by a SecureStorage
 * built from the application's key provider and a private SharedPreferences file. Reads resolve
 * with the stored bytes as a string, writes resolve with true, and failures reject with separate
 * decrypt and encrypt error codes.
 */
package eu.telrivik.seduo;

import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import eu.telrivik.seduo.crypto.SecureStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureStorageModule extends ReactContextBaseJavaModule {

  public static final String NAME = "SecureStorage";
  private static final String ENCRYPT_ERROR_CODE = "E_ENCRYPTION_FAILED";
  private static final String DECRYPT_ERROR_CODE = "E_DECRYPTION_FAILED";
  private static final Logger log = LoggerFactory.getLogger(SecureStorageModule.class);

  private final SecureStorage storage;

  public SecureStorageModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Relies on MainApplication.onCreate having already set the key provider; the preferences file
    // is named after this class, so renaming the class points to a different, empty file.
    MainApplication application = (MainApplication) MainApplication.instance;
    storage = new SecureStorage(
        application.getKeyProvider(),
        reactContext.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE)
    );
  }

  @ReactMethod
  public void getItem(String key, Promise promise) {
    try {
      byte[] value = storage.getItem(key);
      // Bytes become a string with the platform default charset, which is UTF-8 on Android; a
      // missing key resolves to null.
      promise.resolve(value != null ? new String(value) : null);
    } catch (Exception e) {
      log.error("Unable to decrypt value", e);
      promise.reject(DECRYPT_ERROR_CODE, "Unable to decrypt value", e);
    }
  }

  @ReactMethod
  public void setItem(String key, String value, Promise promise) {
    // A null value removes the key instead, and the promise resolves with the result of
    // removeItem.
    if (value == null) {
      removeItem(key, promise);
      return;
    }
    try {
      storage.setItem(key, value);
      promise.resolve(true);
    } catch (Exception e) {
      log.error("Unable to encrypt value", e);
      promise.reject(ENCRYPT_ERROR_CODE, "Unable to encrypt value", e);
    }
  }

  @ReactMethod
  public void removeItem(String key, Promise promise) {
    promise.resolve(storage.removeItem(key));
  }

  @Override
  public String getName() {
    return NAME;
  }
}
