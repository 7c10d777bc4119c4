// Stand-in for React Native (not served here): the host activity's lifecycle as modules see it.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
