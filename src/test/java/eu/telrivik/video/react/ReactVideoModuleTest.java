/*
 * Checks ReactVideoModule through calls played as JavaScript, over sources from LocalFiles. A
 * two-source playlist loads, plays, ticks its progress, moves on, and can have sources added and
 * removed; resolution constraints reach the track selector. Calls made before the module connects
 * to its player service wait and then run in order, and sources without a usable URI are left out.
 * A source that fails to open reports an error and loads again on retry. Releasing with
 * keepBackground keeps only a playing player, and only until the playing source is asked for.
 */
package eu.telrivik.video.react;

import static eu.telrivik.video.LocalFiles.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import eu.telrivik.seduo.JsHost;
import eu.telrivik.seduo.MainApplication;
import eu.telrivik.video.LocalFiles;
import eu.telrivik.video.exoplayer.PlayerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReactVideoModuleTest {
    @Rule
    public final JsHost js = new JsHost();
    @Rule
    public final LocalFiles files = new LocalFiles();

    private ReactVideoModule module() {
        // The module as registered in the React context that Start booted.
        return (ReactVideoModule) js.start.module("VideoModule");
    }

    private boolean printed(String line) {
        // An exact match against every line printed so far, unlike a prefix match.
        return Arrays.asList(js.lines()).contains(line);
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private DefaultTrackSelector.Parameters constraints(String playerId) throws Exception {
        // Reads the module's playerService binder, asks it for the player's manager and takes the
        // parameters of that manager's track selector.
        Object manager = ((PlayerService.PlayerServiceBinder) field(module(), "playerService")).getPlayerManager(playerId);
        return ((DefaultTrackSelector) field(manager, "trackSelector")).getParameters();
    }

    @Test
    public void playsAPlaylistAndReportsItsEvents() throws Exception {
        js.play(call("initVideoPlayer", "\"p1\""),
                call("prepare", "\"p1\",[" + files.source("a.mp4", "A") + "," + files.source("b.mp4", null) + "]"),
                call("play", "\"p1\""));
        // Progress ticks every second with the position moving on the clock.
        js.await("event VideoModule.onVideoProgress {\"currentTime\":1");
        // The init promise resolved with false for the new id p1.
        assertTrue(printed("resolve VideoModule.initVideoPlayer false"));
        assertTrue(printed("event VideoModule.onVideoLoadStart {\"playerId\":\"p1\"}"));
        assertTrue(js.await("event VideoModule.onVideoLoaded").endsWith("\"playerId\":\"p1\"}"));
        assertTrue(printed("event VideoModule.onPlayStateChanged {\"isPlaying\":true,\"playerId\":\"p1\"}"));

        js.play(call("seekToSource", "\"p1\",1"));
        // Seeking to source 1 ends the first source, and the end event names the index it moves on
        // to.
        js.await("event VideoModule.onVideoEnd {\"willAdvanceTo\":1,\"playerId\":\"p1\"}");
        // Loading the window again leaves one tick a second.
        long ticks = js.count("event VideoModule.onVideoProgress");
        js.play("{\"wait\":3000}");
        // 3000 ms at one tick a second gives about 3; up to 4 allows for timing, while a second
        // ticker left running would give about 6.
        assertTrue(js.count("event VideoModule.onVideoProgress") - ticks <= 4);
        // Inserts c.mp4 at index 2, after the two sources, for 3 windows.
        js.play(call("addSources", "\"p1\",2,[" + files.source("c.mp4", null) + "]"));
        assertEquals(3, module().getPlayer("p1").getCurrentTimeline().getWindowCount());
        // The range given by 0 and 1 takes one window away: 3 - 1 = 2.
        js.play(call("removeSources", "\"p1\",0,1"));
        assertEquals(2, module().getPlayer("p1").getCurrentTimeline().getWindowCount());

        js.play(call("setVideoConstraints", "\"p1\",{\"maxVideoResolution\":{\"width\":1280,\"height\":720}}"));
        assertEquals(1280, constraints("p1").maxVideoWidth);
        assertEquals(720, constraints("p1").maxVideoHeight);
        js.play(call("clearVideoConstraints", "\"p1\""));
        // Clearing sets both limits back to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, constraints("p1").maxVideoWidth);
        assertEquals(Integer.MAX_VALUE, constraints("p1").maxVideoHeight);

        js.play(call("releaseVideoPlayer", "\"p1\",false"));
        js.await("event VideoModule.onPlayerReleased {\"playerId\":\"p1\"}");
    }

    @Test
    public void callsMadeBeforeTheServiceConnectsRunInOrderOnceItDoes() throws Exception {
        // A module built by hand, not yet initialized, so it has not connected to the player
        // service.
        ReactVideoModule late = new ReactVideoModule(MainApplication.instance.getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext());
        late.initVideoPlayer("late", new PromiseImpl("init"));
        late.prepare("late", (ReadableArray) Arguments.fromJava(List.of(Map.of("uri", files.uri("a.mp4")))));
        // The main looper runs everything due, yet init has not resolved, since it waits for the
        // connection.
        js.start.pump();
        assertFalse(printed("resolve init false"));
        // initialize connects the module, after which the held init and prepare run in the order
        // they were made.
        late.initialize();
        js.await("resolve init false");
        // prepare found the player that init made.
        js.await("event VideoModule.onVideoLoaded");
    }

    @Test
    public void sourcesWithoutAValidUriAreSkipped() throws Exception {
        // For p1, the ftp URI, the empty URI and the source with no uri are dropped and only a.mp4
        // is kept; p2's only source is rtsp, which is not taken either.
        js.play(call("initVideoPlayer", "\"p1\""),
                call("prepare", "\"p1\",[{\"uri\":\"ftp://127.0.0.1/a.mp4\"},{\"uri\":\"\"},{}," + files.source("a.mp4", null) + "]"),
                call("initVideoPlayer", "\"p2\""),
                call("prepare", "\"p2\",[{\"uri\":\"rtsp://127.0.0.1/a.mp4\"}]"));
        js.await("event VideoModule.onVideoLoaded");
        assertEquals(1, module().getPlayer("p1").getCurrentTimeline().getWindowCount());
        // With no valid source left, prepare does nothing.
        assertFalse(printed("event VideoModule.onVideoLoadStart {\"playerId\":\"p2\"}"));
        // p2 was made but never given a source, so its timeline is empty.
        assertEquals(0, module().getPlayer("p2").getCurrentTimeline().getWindowCount());
    }

    @Test
    public void aSourceThatCannotBeOpenedReportsAnErrorAndRetryLoadsAgain() throws Exception {
        String source = files.source("lesson.mp4", null);
        // The URI is taken while the file exists, then the file is removed so the server answers
        // 404.
        files.files.remove("/lesson.mp4");
        js.play(call("initVideoPlayer", "\"p1\""), call("prepare", "\"p1\",[" + source + "]"), call("play", "\"p1\""));
        String error = js.await("event VideoModule.onPlayerError");
        assertTrue(error, error.contains("Response code: 404") && error.endsWith(",\"playerId\":\"p1\"}"));
        assertFalse(printed("event VideoModule.onVideoLoaded"));
        // uri puts a 1 KB file back under the same path.
        files.uri("lesson.mp4");
        js.play(call("retry", "\"p1\""));
        js.await("event VideoModule.onVideoLoaded");
        // One load start came from prepare and one from retry.
        assertEquals(2, js.count("event VideoModule.onVideoLoadStart"));
    }

    @Test
    public void keepBackgroundKeepsOnlyAPlayingPlayerAndOrphansAreReleased() throws Exception {
        js.play(call("initVideoPlayer", "\"p1\""),
                call("prepare", "\"p1\",[" + files.source("a.mp4", null) + "]"),
                call("initVideoPlayer", "\"p2\""),
                call("prepare", "\"p2\",[" + files.source("b.mp4", null) + "]"),
                call("play", "\"p1\""));
        js.await("event VideoModule.onPlayStateChanged {\"isPlaying\":true,\"playerId\":\"p1\"}");
        // Both are released with keepBackground true; p1 plays and p2 does not.
        js.play(call("releaseVideoPlayer", "\"p1\",true"), call("releaseVideoPlayer", "\"p2\",true"));
        js.await("event VideoModule.onPlayerReleased {\"playerId\":\"p2\"}");
        assertFalse(printed("event VideoModule.onPlayerReleased {\"playerId\":\"p1\"}"));
        // No player plays in the background, so asking for it releases the players left behind.
        js.play(call("getPlayingVideoSource", "true"));
        js.await("resolve VideoModule.getPlayingVideoSource null");
        // p1, kept at its release, is released only now.
        js.await("event VideoModule.onPlayerReleased {\"playerId\":\"p1\"}");
    }
}
