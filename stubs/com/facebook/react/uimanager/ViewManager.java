// Stand-in for React Native (not served here): makes and updates one kind of native view. Props
// go to the manager's @ReactProp setters by name; a prop set to null gets false, 0 or null.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** A new view with the React tag as its id. */
    public T createView(ThemedReactContext reactContext, int tag) {
        T view = createViewInstance(reactContext);
        view.setId(tag);
        return view;
    }

    public void updateProperties(T view, ReadableMap props) {
        for (Method setter : getClass().getMethods()) {
            ReactProp prop = setter.getAnnotation(ReactProp.class);
            if (prop == null || !props.hasKey(prop.name())) {
                continue;
            }
            Object value = props.toHashMap().get(prop.name());
            Class<?> type = setter.getParameterTypes()[1];
            if (type == boolean.class) {
                value = value != null && (Boolean) value;
            } else if (type == int.class) {
                value = value == null ? 0 : ((Number) value).intValue();
            }
            try {
                setter.invoke(this, view, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Error while updating prop " + prop.name(), e);
            }
        }
        onAfterUpdateTransaction(view);
    }

    protected void onAfterUpdateTransaction(T view) {
    }

    public void onDropViewInstance(T view) {
    }
}
