/*
 * Starts the video download service, sets up translations and toggles immersive fullscreen with
 * the orientation in the app's navigation activity. onCreate loads Czech, Finnish, Slovak and
 * Polish strings from raw resources into the shared I18Next instance with Czech as fallback, and
 * LanguageModule later switches between them.
 */
package eu.telrivik.seduo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.offline.DownloadService;
import com.i18next.android.I18Next;
import com.reactnativenavigation.NavigationActivity;

import eu.telrivik.seduo.offline.VideoDownloadService;

public class MainActivity extends NavigationActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            DownloadService.start(this, VideoDownloadService.class);
        } catch (IllegalStateException e) {
            DownloadService.startForeground(
                    this, VideoDownloadService.class);
        }

        I18Next i18n = I18Next.getInstance();
        i18n.getOptions().setFallbackLanguage("cs");
        loadLanguage(i18n, "cs", R.raw.cs);
        loadLanguage(i18n, "fi", R.raw.fi);
        loadLanguage(i18n, "sk", R.raw.sk);
        loadLanguage(i18n, "pl", R.raw.pl);
    }

    @Override
    protected void addDefaultSplashLayout() {
        // An empty View replaces the default splash layout, so the splash shows a blank view.
        setContentView(new View(this));
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View decorView = getWindow().getDecorView();
        // Landscape sets the immersive-sticky fullscreen flags that hide the status and navigation
        // bars; any other orientation passes 0, which clears them.
        decorView.setSystemUiVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                : 0);
    }

    private void loadLanguage(I18Next i18n, String language, int resId) {
        I18Next.Loader loader = i18n.loader();
        // Each language is loaded into the seduo namespace; a failure is logged and does not stop
        // the remaining languages from loading.
        try {
            loader
                    .from(this, resId)
                    .namespace("seduo")
                    .lang(language)
                    .load();
        } catch (Exception err) {
            Log.e("i18n loader", "Fail to load translations for language: " + language, err);
        }
    }
}
