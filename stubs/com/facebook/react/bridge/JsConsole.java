// Part of the React Native stand-in: prints what JavaScript would receive, values as JSON.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prints each message as one stdout line, with maps, arrays and other values as JSON.
 */
public final class JsConsole {
    private JsConsole() {
    }

    public static void print(String prefix, Object value) {
        println(prefix + " " + toJson(value));
    }

    public static synchronized void println(String line) {
        System.out.println(line);
    }

    public static String toJson(Object value) {
        if (value instanceof ReadableMap) {
            return new JSONObject(((ReadableMap) value).toHashMap()).toString();
        }
        if (value instanceof ReadableArray) {
            return new JSONArray(((ReadableArray) value).toArrayList()).toString();
        }
        if (value == null) {
            return "null";
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }
}
