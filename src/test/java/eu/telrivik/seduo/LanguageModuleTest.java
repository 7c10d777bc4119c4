/*
 * Checks that Language.setLanguage changes the texts the native side reads through I18Next, that a
 * null language keeps the current one, and that a language that is not loaded falls back to Czech.
 */
package eu.telrivik.seduo;

import static org.junit.Assert.assertEquals;

import com.i18next.android.I18Next;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageModuleTest {
    @Rule
    public final JsHost js = new JsHost();

    private static String successTitle() {
        // The shared I18Next instance shows whatever language the module set last.
        return I18Next.getInstance().t("downloadNotifications.successTitle");
    }

    @Test
    public void setLanguageSwitchesTheNativeTexts() throws Exception {
        js.play("{\"call\":\"Language.setLanguage\",\"args\":[\"fi\"]}");
        assertEquals("resolve Language.setLanguage true", js.await("resolve Language.setLanguage"));
        assertEquals("Lataus valmis", successTitle());
        js.play("{\"call\":\"Language.setLanguage\",\"args\":[\"pl\"]}");
        // No await is needed here: the check after the first call already saw a resolve by the
        // time setLanguage returned.
        assertEquals("Pobieranie zakończone", successTitle());
    }

    @Test
    public void nullKeepsTheLanguageAndAnUnloadedOneFallsBackToCzech() throws Exception {
        js.play("{\"call\":\"Language.setLanguage\",\"args\":[\"sk\"]}",
                "{\"call\":\"Language.setLanguage\",\"args\":[null]}");
        assertEquals("Sťahovanie dokončené", successTitle());
        js.play("{\"call\":\"Language.setLanguage\",\"args\":[\"hu\"]}");
        // Hungarian is not loaded, so the Czech text is shown.
        assertEquals("Stahování dokončeno", successTitle());
    }
}
