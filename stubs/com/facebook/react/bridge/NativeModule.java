// Stand-in for React Native (not served here): what the host knows of a native module.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    void onCatalystInstanceDestroy();
}
