/*
 * Checks the player service's media notification through played calls. A player that is playing
 * when the host activity pauses gets notification 1, with the title and description from its
 * source, on the playback channel, opening MainActivity through an immutable intent. The
 * notification stays while the playing source is read with false, and goes when it is read with
 * true or when the host resumes. A player that is only prepared gets no notification, even after
 * playInBackground.
 */
package eu.telrivik.video.exoplayer;

import static eu.telrivik.video.LocalFiles.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import eu.telrivik.seduo.JsHost;
import eu.telrivik.seduo.MainActivity;
import eu.telrivik.seduo.MainApplication;
import eu.telrivik.video.LocalFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    @Rule
    public final JsHost js = new JsHost();
    @Rule
    public final LocalFiles files = new LocalFiles();

    private boolean printed(String prefix) {
        // True when any line printed so far starts with the prefix.
        return Arrays.stream(js.lines()).anyMatch(l -> l.startsWith(prefix));
    }

    @Test
    public void aPlayingPlayerShowsTheMediaNotificationWhileTheHostIsPaused() throws Exception {
        js.play(call("initVideoPlayer", "\"p1\""),
                call("prepare", "\"p1\",[" + files.source("a.mp4", "Lesson A") + "]"),
                "{\"view\":{\"tag\":3,\"props\":{\"playerId\":\"p1\"}}}",
                call("play", "\"p1\""));
        js.await("event VideoModule.onPlayStateChanged {\"isPlaying\":true");
        js.play("{\"host\":\"pause\"}");
        // No progress is set on this notification, so both values read 0.
        assertEquals("notification 1 Lesson A | About Lesson A | progress 0/0", js.await("notification 1"));
        NotificationManager manager = (NotificationManager) MainApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = Arrays.stream(manager.getActiveNotifications())
                .filter(n -> n.getId() == 1).map(StatusBarNotification::getNotification).findFirst().get();
        assertEquals("playback_channel", notification.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(notification.contentIntent.isImmutable());

        // The 100 ms wait gives any cancel time to show before the check below.
        js.play(call("getPlayingVideoSource", "false"), "{\"wait\":100}");
        String source = js.await("resolve VideoModule.getPlayingVideoSource");
        assertTrue(source, source.contains("a.mp4") && source.contains("\"title\":\"Lesson A\",\"description\":\"About Lesson A\""));
        assertFalse(printed("notification 1 cancelled"));
        js.play(call("getPlayingVideoSource", "true"));
        js.await("notification 1 cancelled");
    }

    @Test
    public void onlyAPlayingPlayerGoesToTheBackgroundUntilResumedOrReleased() throws Exception {
        js.play(call("initVideoPlayer", "\"p1\""),
                call("prepare", "\"p1\",[" + files.source("a.mp4", "Lesson A") + "]"),
                "{\"view\":{\"tag\":3,\"props\":{\"playerId\":\"p1\"}}}");
        js.await("event VideoModule.onVideoLoaded");
        // p1 is prepared but not playing, so neither pausing nor asking for the background shows
        // anything.
        js.play("{\"host\":\"pause\"}", call("playInBackground", "\"p1\""), "{\"wait\":100}");
        assertFalse(printed("notification 1"));

        js.play("{\"host\":\"resume\"}", call("play", "\"p1\""), "{\"host\":\"pause\"}");
        js.await("notification 1 Lesson A");
        js.play("{\"host\":\"resume\"}");
        js.await("notification 1 cancelled");

        // Releasing the player shown in the background takes its notification away first.
        js.play("{\"host\":\"pause\"}", call("releaseVideoPlayer", "\"p1\",false"));
        js.await("event VideoModule.onPlayerReleased");
        // One cancel comes from the resume above and one from the release.
        assertEquals(2, js.count("notification 1 cancelled"));
    }
}
