// Stand-in for React Native (not served here): the UI manager's part of keeping native views by
// React tag: it creates a view with its view manager, applies props and drops it.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeViewHierarchyManager {
    private final ThemedReactContext themedContext;
    private final List<ViewManager> viewManagers;
    private final Map<Integer, View> views = new HashMap<>();
    private final Map<Integer, ViewManager> managersOfViews = new HashMap<>();

    public NativeViewHierarchyManager(ThemedReactContext themedContext, List<ViewManager> viewManagers) {
        this.themedContext = themedContext;
        this.viewManagers = viewManagers;
    }

    /** Creates the view of the tag with the manager named className if there is none, then applies the props. */
    @SuppressWarnings("unchecked")
    public View updateView(int tag, String className, ReadableMap props) {
        View view = views.get(tag);
        if (view == null) {
            for (ViewManager manager : viewManagers) {
                if (manager.getName().equals(className)) {
                    view = manager.createView(themedContext, tag);
                    views.put(tag, view);
                    managersOfViews.put(tag, manager);
                }
            }
            if (view == null) {
                throw new IllegalArgumentException("No view manager named " + className);
            }
        }
        managersOfViews.get(tag).updateProperties(view, props);
        return view;
    }

    @SuppressWarnings("unchecked")
    public void dropView(int tag) {
        View view = views.remove(tag);
        if (view != null) {
            managersOfViews.remove(tag).onDropViewInstance(view);
        }
    }
}
