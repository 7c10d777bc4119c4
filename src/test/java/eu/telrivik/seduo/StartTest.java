/*
 * Checks that booting through the start brings up the application, its download tracker, its six
 * named modules, the notification channels of both services and an empty splash view, and that the
 * host's landscape and portrait lines set and clear immersive mode.
 */
package eu.telrivik.seduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final JsHost js = new JsHost();

    @Test
    public void startWiresTheAppItsModulesAndServices() {
        MainApplication application = (MainApplication) MainApplication.instance;
        assertNotNull(application.getDownloadTracker());
        for (String name : new String[] {"VideoModule", "DownloadVideo", "HttpBlob", "SecureStorage", "AppInfo", "Language"}) {
            // Each name finds a module that reports that same name to React Native.
            assertEquals(name, js.start.module(name).getName());
        }
        // The download service was started and the player service bound: each made its channel.
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channels exist only if the download service was started and the player service was
        // bound.
        assertEquals("Downloads", notifications.getNotificationChannel("download_channel").getName().toString());
        assertEquals("Playback", notifications.getNotificationChannel("playback_channel").getName().toString());
        // The splash is an empty view.
        ViewGroup content = js.start.getActivity().findViewById(android.R.id.content);
        // The exact class must be View, not a subclass.
        assertEquals(View.class, content.getChildAt(0).getClass());
    }

    @Test
    public void landscapeTurnsOnImmersiveModeAndPortraitClearsIt() throws Exception {
        js.play("{\"host\":\"landscape\"}", "{\"host\":\"portrait\"}");
        // The full flag set landscape must apply; the host prints it as a single int.
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals("host landscape systemUiVisibility=" + immersive, js.await("host landscape"));
        // Portrait clears every flag, leaving 0.
        assertEquals("host portrait systemUiVisibility=0", js.await("host portrait"));
    }
}
