/*
 * Creates a new instance of each of the five app-specific native modules,
 * VideoDownloadReactModule, HttpBlobModule, SecureStorageModule, AppInfoModule and LanguageModule,
 * for the given React context, and supplies no view managers; MainApplication adds it to the
 * host's package list.
 */
package eu.telrivik.seduo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import eu.telrivik.seduo.httpBlob.HttpBlobModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SeduoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule> asList(
                new VideoDownloadReactModule(reactContext),
                new HttpBlobModule(reactContext),
                new SecureStorageModule(reactContext),
                new AppInfoModule(reactContext),
                new LanguageModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
