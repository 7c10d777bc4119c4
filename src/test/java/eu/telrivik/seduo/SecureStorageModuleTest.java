/*
 * Checks SecureStorage as JavaScript sees it: values kept in the module's SharedPreferences as
 * Base64 ciphertext, read back and removed, null treated as a remove, the key kept across a new
 * provider, and a value that will not decrypt turned into a rejection.
 */
package eu.telrivik.seduo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import eu.telrivik.seduo.crypto.AesKeyProvider;
import eu.telrivik.seduo.crypto.SecureStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageModuleTest {
    @Rule
    public final JsHost js = new JsHost();

    private SharedPreferences preferences() {
        // The preferences file is named after the module's class, so the tests can read and plant
        // raw entries.
        return MainApplication.instance.getSharedPreferences(SecureStorageModule.class.getName(), Context.MODE_PRIVATE);
    }

    private String[] settled() {
        // Keeps only resolve and reject lines, in printed order, so events and other output do not
        // upset the exact comparisons.
        return Arrays.stream(js.lines()).filter(l -> l.startsWith("resolve ") || l.startsWith("reject ")).toArray(String[]::new);
    }

    @Test
    public void storesEncryptedReadsBackAndRemoves() throws Exception {
        js.play("{\"call\":\"SecureStorage.setItem\",\"args\":[\"token\",\"secret\"]}",
                "{\"call\":\"SecureStorage.getItem\",\"args\":[\"token\"]}");
        String stored = preferences().getString("token", null);
        // The plain value must not appear in what is stored.
        assertFalse(stored.contains("secret"));
        // A 16-byte IV and one AES block.
        assertEquals(32, Base64.decode(stored, Base64.DEFAULT).length);
        js.play("{\"call\":\"SecureStorage.removeItem\",\"args\":[\"token\"]}",
                "{\"call\":\"SecureStorage.getItem\",\"args\":[\"token\"]}",
                "{\"call\":\"SecureStorage.removeItem\",\"args\":[\"token\"]}");
        // A second remove of the same key resolves false, and a get after removal resolves null.
        assertArrayEquals(new String[] {
                "resolve SecureStorage.setItem true",
                "resolve SecureStorage.getItem \"secret\"",
                "resolve SecureStorage.removeItem true",
                "resolve SecureStorage.getItem null",
                "resolve SecureStorage.removeItem false"}, settled());
    }

    @Test
    public void aNullValueRemovesAndTheKeySurvivesARestart() throws Exception {
        js.play("{\"call\":\"SecureStorage.setItem\",\"args\":[\"a\",\"kept\"]}",
                "{\"call\":\"SecureStorage.setItem\",\"args\":[\"b\",\"dropped\"]}",
                "{\"call\":\"SecureStorage.setItem\",\"args\":[\"b\",null]}");
        // Setting null removes the entry rather than storing an encrypted null.
        assertFalse(preferences().contains("b"));
        // A new provider unwraps vault.key through the key store and reads what the first wrote.
        SecureStorage afterRestart = new SecureStorage(new AesKeyProvider(MainApplication.instance), preferences());
        // getItem returns bytes, which are turned back into a String here.
        assertEquals("kept", new String(afterRestart.getItem("a")));
    }

    @Test
    public void aValueThatDoesNotDecryptIsRejected() throws Exception {
        // Twenty bytes are a 16-byte IV plus four, which is not a whole AES block.
        preferences().edit().putString("broken", Base64.encodeToString(new byte[20], Base64.DEFAULT)).commit();
        js.play("{\"call\":\"SecureStorage.getItem\",\"args\":[\"broken\"]}");
        // The failure surfaces as a reject with its own code rather than as a null value.
        assertArrayEquals(new String[] {"reject SecureStorage.getItem E_DECRYPTION_FAILED Unable to decrypt value"}, settled());
    }
}
