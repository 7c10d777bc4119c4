/*
 * Sets up the React Native host and owns the objects shared by the offline video and storage
 * modules. The host adds ReactVideoPackage and SeduoPackage to the autolinked packages and reads
 * the Hermes, developer support and new-architecture switches from BuildConfig. onCreate builds
 * the key provider first and passes it to VideoDownloadModule, and the getters expose both to
 * modules that reach the application instance.
 */
package eu.telrivik.seduo;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.facebook.react.PackageList;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.config.ReactFeatureFlags;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;

import eu.telrivik.seduo.crypto.AesKeyProvider;
import eu.telrivik.seduo.offline.DownloadTracker;
import eu.telrivik.seduo.offline.VideoDownloadModule;
import eu.telrivik.video.react.ReactVideoPackage;

import java.util.List;

public class MainApplication extends NavigationApplication {

  private final ReactNativeHost mReactNativeHost =
      new NavigationReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          packages.add(new ReactVideoPackage());
          packages.add(new SeduoPackage());
          return packages;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return BuildConfig.IS_HERMES_ENABLED;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
          return BuildConfig.DEBUG;
        }

        @Override
        protected boolean isNewArchEnabled() {
          return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  private AesKeyProvider aesKeyProvider;
  private VideoDownloadModule videoDownloadModule;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex is installed here, before onCreate, so that classes in secondary dex files can be
    // loaded.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    ReactFeatureFlags.useTurboModules = false;

    // The key provider must exist before the download module, which receives it;
    // SecureStorageModule also reads it through getKeyProvider.
    aesKeyProvider = new AesKeyProvider(getApplicationContext());
    videoDownloadModule = new VideoDownloadModule(getApplicationContext(), aesKeyProvider);
  }

  /**
   * Calling this before onCreate throws NullPointerException because videoDownloadModule is still
   * unset.
   */
  public DownloadManager getDownloadManager() {
    return videoDownloadModule.getDownloadManager();
  }

  public DownloadTracker getDownloadTracker() {
    return videoDownloadModule.getDownloadTracker();
  }

  public AesKeyProvider getKeyProvider() {
    return aesKeyProvider;
  }

}
