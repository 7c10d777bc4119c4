/*
 * Gives React Native a single native module, ReactVideoModule, and a single view manager, the one
 * behind the VideoView component, each time it asks this package for them.
 */
package eu.telrivik.video.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import eu.telrivik.video.exoplayer.ReactExoplayerViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the video player module and the video view's manager with React Native.
 */
public class ReactVideoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on each call and bound to the context passed in.
        return Collections.<NativeModule>singletonList(new ReactVideoModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The view manager takes no context; it gets one per view through createViewInstance.
        return Collections.<ViewManager>singletonList(new ReactExoplayerViewManager());
    }
}
