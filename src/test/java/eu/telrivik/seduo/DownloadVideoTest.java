/*
 * Drives the DownloadVideo module end to end. Each test plays calls-file lines through JsHost
 * against files served by TestServer, then checks the printed resolves and events, the tracker's
 * states, the files under the app's downloads directory and what the player's data source reads.
 * The server's hold and release pin downloads in the running state, so a test can act on them
 * mid-flight.
 */
package eu.telrivik.seduo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import eu.telrivik.seduo.offline.ActionData;
import eu.telrivik.seduo.offline.DownloadInfo;
import eu.telrivik.seduo.offline.DownloadState;
import eu.telrivik.seduo.offline.DownloadTracker;
import eu.telrivik.seduo.offline.events.DownloadEventListener;
import eu.telrivik.video.exoplayer.DataSourceUtil;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DownloadVideoTest {
    /**
     * The variants are listed from highest to lowest, so index 0 is 1920x1080, 1 is 1280x720 and 2
     * is 640x360; the quality test expects high, standard and low to pick these in that order.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080\nhigh.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nstandard.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n";

    @Rule
    public final TestServer server = new TestServer();
    @Rule
    public final JsHost js = new JsHost();
    /**
     * Built from the server field, but it only asks the server for URLs inside tests, after the
     * rule has bound a port.
     */
    private final DownloadCalls calls = new DownloadCalls(server);

    private static DownloadTracker tracker() {
        return ((MainApplication) MainApplication.instance).getDownloadTracker();
    }

    /** The courses with an entry in the given state. */
    private static Set<String> courses(DownloadState state) {
        // A set, so a course with several lessons in the state counts once.
        Set<String> courses = new HashSet<>();
        for (DownloadInfo info : tracker().getDownloadStates().values()) {
            if (info.getState() == state) {
                // The course id lives only in the serialized ActionData of the entry's action.
                courses.add(((ActionData) SerializationUtils.deserialize(info.getAction().data)).getCourseId());
            }
        }
        return courses;
    }

    private void awaitTracked(int count) throws InterruptedException {
        // Polls every 50 ms for up to ten seconds and returns quietly on timeout; the assertions
        // that follow catch a shortfall.
        for (int waited = 0; tracker().getDownloadStates().size() < count && waited < 10_000; waited += 50) {
            js.start.waitFor(50);
        }
    }

    @Test
    public void downloadsEncryptedListsItPlaysItFromTheCacheAndKeepsItAfterARestart() throws Exception {
        // A fixed seed gives the same three million bytes on every run.
        byte[] video = new byte[3_000_000];
        new Random(1).nextBytes(video);
        server.files.put("/lesson.mp4", video);
        String url = server.url("/lesson.mp4");
        // A listener besides the React module's hears of the start too.
        AtomicInteger started = new AtomicInteger();
        // The proxy answers equals by identity so the tracker can compare listeners, counts
        // onDownloadsStarted and answers every other method with null.
        tracker().addEventListener((DownloadEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DownloadEventListener.class}, (proxy, method, args) -> method.getName().equals("equals")
                        ? proxy == args[0] : method.getName().equals("onDownloadsStarted") ? started.incrementAndGet() : null));
        js.play(calls.download("high", "/lesson.mp4", "1", "a"));
        js.await("resolve DownloadVideo.download", "\"state\":\"DOWNLOADING\"", "\"lessonId\":\"a\"");
        js.await("event Seduo.downloadsStarted");
        // Exactly one start was heard, so the start reaches added listeners once.
        assertEquals(1, started.get());
        // The finished event carries the URL with slashes escaped, the lesson name from the meta
        // and the full byte count.
        js.await("event Seduo.downloadFinished", calls.json("/lesson.mp4"), "\"lessonName\":\"Lesson a\"", "\"size\":3000000");
        js.play(calls.call("getDownloads", "[]"), calls.call("isDownloaded", "['" + url + "']"));
        js.await("resolve DownloadVideo.getDownloads", calls.json("/lesson.mp4"), "\"state\":\"DOWNLOADED\"", "\"size\":3000000");
        js.await("resolve DownloadVideo.isDownloaded true");

        // On disk, in cache files of at most 2 MiB, is not the video.
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Walked in sorted path order and concatenated.
        File downloads = new File(MainApplication.instance.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        try (Stream<Path> files = Files.walk(downloads.toPath())) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                assertTrue(Files.size(file) <= 2097152);
                stored.write(Files.readAllBytes(file));
            }
        }
        // Same total length as the video but different bytes: the stored form adds no bytes and is
        // not the plain video.
        assertEquals(video.length, stored.size());
        assertFalse(Arrays.equals(video, stored.toByteArray()));

        // The player's data source reads the video back from the cache, with the server gone.
        server.files.clear();
        // With the files map cleared, every request now gets a 404, so equal bytes prove the read
        // came from the cache.
        assertArrayEquals(video, play(url));

        // A new application on the same app data must rebuild its tracker's state from disk.
        DownloadTracker afterRestart = DownloadCalls.newApplication().getDownloadTracker();
        assertTrue(afterRestart.isDownloaded(Uri.parse(url)));
        assertEquals(video.length, afterRestart.getDownloadStates().get(Uri.parse(url)).getSize());
        assertArrayEquals(video, play(url));
    }

    /** What the player's data source reads from url. */
    private static byte[] play(String url) throws Exception {
        // No bandwidth meter and no extra HTTP headers.
        DataSource source = DataSourceUtil.getDefaultDataSourceFactory(MainApplication.instance, Uri.parse(url), null, null).createDataSource();
        source.open(new DataSpec(Uri.parse(url)));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KiB chunks until the source reports end of input.
        for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
            read.write(buffer, 0, n);
        }
        source.close();
        return read.toByteArray();
    }

    @Test
    public void qualityPicksTheHlsVariantOfItsHeight() throws Exception {
        String[] qualities = {"high", "standard", "low"};
        // Each quality gets its own path and lesson, so these are three separate downloads, all
        // started before any is awaited.
        for (int i = 0; i < qualities.length; i++) {
            server.files.put("/" + qualities[i] + "/master.m3u8", MASTER.getBytes());
            js.play(calls.download(qualities[i], "/" + qualities[i] + "/master.m3u8", "1", qualities[i]));
        }
        for (int i = 0; i < qualities.length; i++) {
            js.await("event Seduo.downloadFinished", calls.json("/" + qualities[i] + "/master.m3u8"));
            List<StreamKey> keys = DataSourceUtil.getOfflineStreamKeys(Uri.parse(server.url("/" + qualities[i] + "/master.m3u8")));
            assertEquals(1, keys.size());
            // For qualities[i] the one stream key points at variant i of MASTER.
            assertEquals(i, keys.get(0).trackIndex);
        }
    }

    @Test
    public void enqueuedCoursesStartAtMostThreeAtOnce() throws Exception {
        for (String lesson : new String[] {"a", "b", "c", "d", "e", "f", "g"}) {
            server.files.put("/" + lesson + ".mp4", new byte[1000]);
        }
        // Course 2 has a lesson downloaded already.
        js.play(calls.download("high", "/g.mp4", "2", "g"));
        // Lesson g finishes before the hold, so it is the only download not kept waiting.
        js.await("event Seduo.downloadFinished", calls.json("/g.mp4"));
        server.hold();
        // Five lessons over four courses: b and c are both in course 2, and d, e and f each have a
        // course of their own.
        js.play(calls.call("multiDownloadEnqueue", "[{'quality':'high','items':[{" + calls.item("/b.mp4", "2", "b") + "},{"
                + calls.item("/c.mp4", "2", "c") + "},{" + calls.item("/d.mp4", "3", "d") + "},{"
                + calls.item("/e.mp4", "4", "e") + "},{" + calls.item("/f.mp4", "5", "f") + "}]}]"));
        js.await("resolve DownloadVideo.multiDownloadEnqueue", "\"state\":\"QUEUED\"");
        // Six entries: the finished g plus the five enqueued.
        awaitTracked(6);
        // Course 2 appears once although it has two queued lessons.
        assertEquals(Set.of("2", "3", "4", "5"), courses(DownloadState.QUEUED));
        // A running download lets queued courses start, whole, until three courses download.
        js.play(calls.download("high", "/a.mp4", "1", "a"));
        js.await("event Seduo.queuedDownloadStarted");
        // Queuing more of course 2 left its finished lesson g in place.
        assertTrue(tracker().isDownloaded(Uri.parse(server.url("/g.mp4"))));
        js.start.waitFor(500);
        // Course 1 plus two of the queued courses; the held server keeps them all downloading.
        assertEquals(3, courses(DownloadState.DOWNLOADING).size());
        assertEquals(2, courses(DownloadState.QUEUED).size());
        // Two queuedDownloadStarted events for the two courses that left the queue.
        assertEquals(2, js.count("event Seduo.queuedDownloadStarted"));
        server.release();
        for (String lesson : new String[] {"a", "b", "c", "d", "e", "f"}) {
            js.await("event Seduo.downloadFinished", calls.json("/" + lesson + ".mp4"));
        }
        // Four in total, one for each of the queued courses 2, 3, 4 and 5.
        assertEquals(4, js.count("event Seduo.queuedDownloadStarted"));
        // The finished g was not downloaded again.
        assertEquals(1, js.count("event Seduo.downloadFinished", calls.json("/g.mp4")));
    }

    @Test
    public void removeCancelAndSynchronizeDropDownloadsWithTheirEvents() throws Exception {
        for (String lesson : new String[] {"a", "b", "c"}) {
            server.files.put("/" + lesson + ".mp4", new byte[1000]);
        }
        js.play(calls.download("low", "/a.mp4", "1", "a"), calls.download("low", "/b.mp4", "1", "b"));
        js.await("event Seduo.downloadFinished", calls.json("/a.mp4"));
        js.await("event Seduo.downloadFinished", calls.json("/b.mp4"));
        js.play(calls.call("removeDownload", "['" + server.url("/a.mp4") + "']"));
        // A removal asked for from JavaScript is reported with bySystem false.
        js.await("event Seduo.downloadRemoved", calls.json("/a.mp4"), "\"bySystem\":false");
        js.play(calls.call("isDownloaded", "['" + server.url("/a.mp4") + "']"));
        js.await("resolve DownloadVideo.isDownloaded false");

        // A running download is cancelled and its content removed.
        server.hold();
        js.play(calls.download("low", "/c.mp4", "2", "c"));
        // Two entries: b, and c held by the server.
        awaitTracked(2);
        js.play(calls.call("cancelDownload", "['" + server.url("/c.mp4") + "']"));
        // Released only after the cancel, so c cannot finish first.
        server.release();
        js.await("event Seduo.downloadCancelled", calls.json("/c.mp4"));
        js.await("event Seduo.downloadRemoved", calls.json("/c.mp4"));

        // Queued entries are dropped at once.
        js.play(calls.call("multiDownloadEnqueue", "[{'quality':'low','items':[{" + calls.item("/d.mp4", "3", "d") + "},{"
                + calls.item("/e.mp4", "3", "e") + "}]}]"));
        // Three entries: b, d and e.
        awaitTracked(3);
        js.play(calls.call("multiCancelDownload", "[['" + server.url("/d.mp4") + "']]"),
                calls.call("multiRemoveDownload", "[['" + server.url("/e.mp4") + "']]"));
        js.await("event Seduo.downloadCancelled", calls.json("/d.mp4"));
        js.await("event Seduo.downloadRemoved", calls.json("/e.mp4"));

        // Lesson b is no longer active in course 1.
        js.play(calls.call("synchronizeDownloads", "[['1'],[]]"));
        js.await("event Seduo.downloadRemoved", calls.json("/b.mp4"));
        // Nothing is left tracked and no content file remains on disk.
        assertTrue(tracker().getDownloadStates().isEmpty());
        try (Stream<Path> files = Files.walk(new File(MainApplication.instance.getFilesDir(), Environment.DIRECTORY_DOWNLOADS).toPath())) {
            assertEquals(0, files.filter(Files::isRegularFile).count());
        }
    }

    @Test
    public void aFailingDownloadEmitsFailedAndStaysListed() throws Exception {
        js.play(calls.download("high", "/missing.mp4", "1", "a"), calls.download("high", "/missing.m3u8", "1", "b"));
        // A manifest is read before the download is tracked; a file fails after its retries.
        js.await("event Seduo.downloadFailed", calls.json("/missing.m3u8"), "Response code: 404");
        // Both URLs get 404, since nothing was put in files.
        js.await("event Seduo.downloadFailed", calls.json("/missing.mp4"), "Response code: 404");
        js.play(calls.call("getDownloads", "[]"));
        String downloads = js.await("resolve DownloadVideo.getDownloads");
        // The mp4 stays listed, its URL followed by its meta.
        assertTrue(downloads.contains(calls.json("/missing.mp4") + "\",\"meta\""));
        assertTrue(downloads.contains("\"state\":\"FAILED\""));
        // The failed manifest was never tracked, so getDownloads leaves it out.
        assertFalse(downloads.contains("missing.m3u8"));
    }

    @Test
    public void withoutAKeyDownloadsAreNotSupported() throws Exception {
        // A three-byte vault.key is written before a new application starts on the same data.
        Files.write(new File(MainApplication.instance.getFilesDir(), "vault.key").toPath(), new byte[] {1, 2, 3});
        DownloadCalls.newApplication();
        // initialize runs again after the new application starts.
        js.start.module("DownloadVideo").initialize();
        js.play(calls.download("high", "/a.mp4", "1", "a"), calls.call("getDownloads", "[]"));
        // Both calls, the download and getDownloads, are rejected with the same code and message.
        assertEquals(2, js.count("reject DownloadVideo.", " E_DOWNLOADS_NOT_SUPPORTED Downloads not supported"));
        // The player then streams whole from the network.
        assertTrue(DataSourceUtil.getOfflineStreamKeys(Uri.parse(server.url("/a.m3u8"))).isEmpty());
    }
}
