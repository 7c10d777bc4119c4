// Stand-in for React Native (not served here): the manager of a view that React gives no children.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
