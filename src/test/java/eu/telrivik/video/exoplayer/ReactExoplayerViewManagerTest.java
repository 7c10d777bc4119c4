/*
 * Checks the video view through Start's view command, which prints the view's player id, whether
 * its PlayerView holds the module's player for that id, keepScreenOn, and the resize mode,
 * controls and surface props. A view given a playerId shows that player and keeps the screen on
 * only while it plays. A view without one takes its tag as the id, and once dropped it neither
 * hands a playing player to the background nor keeps following that player.
 */
package eu.telrivik.video.exoplayer;

import static eu.telrivik.video.LocalFiles.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;

import eu.telrivik.seduo.JsHost;
import eu.telrivik.video.LocalFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReactExoplayerViewManagerTest {
    @Rule
    public final JsHost js = new JsHost();
    @Rule
    public final LocalFiles files = new LocalFiles();

    /** Updates the view without props and returns the view line it prints. */
    private String view(int tag) throws Exception {
        js.play("{\"view\":{\"tag\":" + tag + ",\"props\":{}}}");
        String[] lines = js.lines();
        // Start.view prints its summary last, so the last line belongs to this view.
        return lines[lines.length - 1];
    }

    @Test
    public void theViewShowsThePlayerOfItsIdAndKeepsTheScreenOnWhilePlaying() throws Exception {
        js.play(call("initVideoPlayer", "\"p1\""),
                call("prepare", "\"p1\",[" + files.source("a.mp4", null) + "]"),
                "{\"view\":{\"tag\":4,\"props\":{\"playerId\":\"p1\",\"resizeMode\":4,\"controls\":false,\"useTextureView\":true}}}");
        assertEquals("view 4 {\"playerId\":\"p1\",\"player\":true,\"keepScreenOn\":false,\"resizeMode\":4,"
                + "\"controls\":false,\"textureView\":true}", js.await("view 4"));
        // keepScreenOn is false while loaded but not playing, as the first view line showed.
        js.await("event VideoModule.onVideoLoaded");
        js.play(call("play", "\"p1\""));
        assertEquals("view 4 {\"playerId\":\"p1\",\"player\":true,\"keepScreenOn\":true,\"resizeMode\":4,"
                + "\"controls\":false,\"textureView\":true}", view(4));
        js.play(call("pause", "\"p1\""));
        assertEquals("view 4 {\"playerId\":\"p1\",\"player\":true,\"keepScreenOn\":false,\"resizeMode\":4,"
                + "\"controls\":false,\"textureView\":true}", view(4));
    }

    @Test
    public void withoutAPlayerIdTheViewPlaysThePlayerOfItsTagAndADroppedViewLetsGo() throws Exception {
        // With no props, the id falls back to the tag and the other fields show their defaults:
        // resizeMode 0, controls on, no texture view.
        assertEquals("view 9 {\"playerId\":\"9\",\"player\":true,\"keepScreenOn\":false,\"resizeMode\":0,"
                + "\"controls\":true,\"textureView\":false}", view(9));
        // No initVideoPlayer is played for "9"; the view line above already showed a module player
        // under that id.
        js.play(call("prepare", "\"9\",[" + files.source("a.mp4", "Lesson A") + "]"), call("play", "\"9\""));
        js.await("event VideoModule.onPlayStateChanged {\"isPlaying\":true");
        // Start's views field holds React's NativeViewHierarchyManager, whose own views field maps
        // tags to views.
        Map<Integer, View> views = ReflectionHelpers.getField(ReflectionHelpers.getField(js.start, "views"), "views");
        ReactExoplayerView view = (ReactExoplayerView) views.get(9);
        // A dropped view no longer hands its playing player to the background on pause.
        js.play("{\"view\":{\"tag\":9,\"drop\":true}}", "{\"host\":\"pause\"}", "{\"wait\":100}");
        assertFalse(Arrays.stream(js.lines()).anyMatch(l -> l.startsWith("notification 1")));
        // Nor does the player it showed hold it or call it back.
        js.play(call("pause", "\"9\""), call("play", "\"9\""));
        assertNull(((PlayerView) view.getChildAt(0)).getPlayer());
        assertFalse(view.getKeepScreenOn());
    }
}
