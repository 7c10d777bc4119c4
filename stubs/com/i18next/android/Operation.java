// Stand-in for i18next-android (not served here): what is done to a translated text.
package com.i18next.android;

import java.util.HashMap;
import java.util.Map;

public interface Operation {
    String apply(String text);

    /** Replaces each {{name}} with the value given for name. */
    class Interpolation implements Operation {
        private final Map<String, Object> values;

        public Interpolation(String key, Object value) {
            this.values = new HashMap<>();
            values.put(key, value);
        }

        public Interpolation(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public String apply(String text) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                text = text.replace("{{" + entry.getKey() + "}}", String.valueOf(entry.getValue()));
            }
            return text;
        }
    }
}
