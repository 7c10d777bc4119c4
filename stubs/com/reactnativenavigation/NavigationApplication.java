// Stand-in for react-native-navigation (not served here): the application base, reachable through
// its static instance once created.
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

public abstract class NavigationApplication extends Application {
    public static NavigationApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public abstract ReactNativeHost getReactNativeHost();
}
