/*
 * Exposes the app's package name, version name and version code to JavaScript as constants of the
 * native module registered under AppInfo. getConstants looks the values up through the
 * PackageManager each time it is called.
 */
package eu.telrivik.seduo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppInfoModule extends ReactContextBaseJavaModule {

    public static final String NAME = "AppInfo";

    private static final Logger log = LoggerFactory.getLogger(AppInfoModule.class);

    public AppInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        ReactApplicationContext context = this.getReactApplicationContext();
        String packageName = context.getPackageName();
        constants.put("packageName", packageName);
        PackageManager pm = context.getPackageManager();
        try {
            // Flags of 0 request no extra data. If the lookup fails, the error is logged and the
            // map holds only packageName, so JavaScript sees neither currentVersion nor
            // currentBuildNumber.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            constants.put("currentVersion", packageInfo.versionName);
            constants.put("currentBuildNumber", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Unable to retrieve package info", e);
        }
        return constants;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
