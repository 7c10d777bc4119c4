// Stand-in for React Native (not served here): the feature flag the app sets.
package com.facebook.react.config;

public class ReactFeatureFlags {
    public static boolean useTurboModules = false;
}
