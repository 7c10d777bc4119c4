// Stand-in for react-native-navigation (not served here): the activity base. It shows the splash
// layout and passes its lifecycle to the React host.
package com.reactnativenavigation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.facebook.react.ReactInstanceManager;

public class NavigationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addDefaultSplashLayout();
    }

    protected void addDefaultSplashLayout() {
        setContentView(new View(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactInstanceManager().onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().onHostDestroy();
    }

    private ReactInstanceManager getReactInstanceManager() {
        return ((NavigationApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }
}
