// Stand-in for React Native (not served here): the list that autolinking would generate. No
// autolinked native library is part of this build, so the list starts empty and stays mutable for
// the packages the app adds.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
