// Stand-in for i18next-android (not served here): translations loaded per language and namespace
// from JSON resources; t(key) looks up a dotted key in the current language, then in the fallback
// language, and applies the given operations. A missing key gives the key itself.
package com.i18next.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class I18Next {
    private static final I18Next INSTANCE = new I18Next();

    private final Options options = new Options();
    /** Language, then namespace, to the loaded texts. */
    private final Map<String, Map<String, JSONObject>> translations = new ConcurrentHashMap<>();

    public static I18Next getInstance() {
        return INSTANCE;
    }

    public Options getOptions() {
        return options;
    }

    public Loader loader() {
        return new Loader();
    }

    public String t(String key, Operation... operations) {
        String language = options.language != null ? options.language : Locale.getDefault().getLanguage();
        String text = find(language, key);
        if (text == null && options.fallbackLanguage != null) {
            text = find(options.fallbackLanguage, key);
        }
        if (text == null) {
            return key;
        }
        for (Operation operation : operations) {
            text = operation.apply(text);
        }
        return text;
    }

    private String find(String language, String key) {
        Map<String, JSONObject> namespaces = translations.get(language);
        if (namespaces == null) {
            return null;
        }
        String namespace = null;
        int colon = key.indexOf(':');
        if (colon > 0) {
            namespace = key.substring(0, colon);
            key = key.substring(colon + 1);
        }
        for (Map.Entry<String, JSONObject> entry : namespaces.entrySet()) {
            if (namespace != null && !namespace.equals(entry.getKey())) {
                continue;
            }
            Object node = entry.getValue();
            for (String part : key.split("\\.")) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(part) : null;
            }
            if (node instanceof String) {
                return (String) node;
            }
        }
        return null;
    }

    public static class Options {
        private volatile String language;
        private volatile String fallbackLanguage;

        public void setLanguage(String language) {
            this.language = language;
        }

        public void setFallbackLanguage(String fallbackLanguage) {
            this.fallbackLanguage = fallbackLanguage;
        }
    }

    public class Loader {
        private Context context;
        private int resId;
        private String namespace;
        private String language;

        public Loader from(Context context, int resId) {
            this.context = context;
            this.resId = resId;
            return this;
        }

        public Loader namespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Loader lang(String language) {
            this.language = language;
            return this;
        }

        public void load() throws IOException, JSONException {
            String json;
            try (InputStream in = context.getResources().openRawResource(resId)) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            translations.computeIfAbsent(language, l -> new ConcurrentHashMap<>())
                    .put(namespace, new JSONObject(json));
        }
    }
}
