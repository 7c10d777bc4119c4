/*
 * Lets JavaScript switch the language of the shared I18Next instance whose translations
 * MainActivity loads; the promise always resolves to true.
 */
package eu.telrivik.seduo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.i18next.android.I18Next;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageModule extends ReactContextBaseJavaModule {

    public static final String NAME = "Language";

    private static final Logger log = LoggerFactory.getLogger(LanguageModule.class);

    public LanguageModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setLanguage(String language, Promise promise){
        // A null language leaves the current language unchanged but still resolves to true, so
        // callers cannot tell it apart from a successful switch.
        if (language == null) {
            promise.resolve(true);
            return;
        }
        I18Next i18n = I18Next.getInstance();
        i18n.getOptions().setLanguage(language);

        promise.resolve(true);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
