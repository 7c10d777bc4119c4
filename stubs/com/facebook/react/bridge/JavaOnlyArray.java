// Stand-in for React Native (not served here): the bridge array, a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Only these getters exist here, while React Native's ReadableArray also offers typed reads such
 * as getDouble, getBoolean, getInt, getArray and getType.
 */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : values) {
            result.add(toJava(value));
        }
        return result;
    }

    @Override
    public void pushMap(ReadableMap map) {
        values.add(map);
    }

    /** Adds a value as the bridge would carry it. */
    public void push(Object value) {
        values.add(value);
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }
}
