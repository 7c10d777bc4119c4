/*
 * Drives the app's download service through JavaScript calls and checks what it prints: localized
 * progress, success and failure notifications, and the download events, with the test server's
 * files as the download sources. The first test sets the language before each download and reads
 * the notification texts in Finnish and Slovak. The second moves Robolectric's active network
 * between mobile and Wi-Fi with setNetwork and checks that downloads marked for unmetered networks
 * wait, stop and go on with it. Both call hold on the server before a download whose in-progress
 * notification they await, and release after it.
 */
package eu.telrivik.seduo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadServiceTest {
    @Rule
    public final TestServer server = new TestServer();
    @Rule
    public final JsHost js = new JsHost();
    private final DownloadCalls calls = new DownloadCalls(server);

    @Test
    public void notificationsShowProgressSuccessAndFailureInTheChosenLanguage() throws Exception {
        server.files.put("/a.mp4", new byte[1000]);
        server.hold();
        // The third argument to download is the course that shows up as "Course 7" in the texts
        // below; the language line is played before it so this download's notifications use
        // Finnish.
        js.play(DownloadCalls.line("{'call':'Language.setLanguage','args':['fi']}"), calls.download("high", "/a.mp4", "7", "a"));
        js.await("notification 2 Oppituntien lataus | Ladattu 0/1 (0 %) | progress 0/100");
        server.release();
        // The course's id plus 3.
        js.await("notification 10 Lataus valmis | Kurssi Course 7 on ladattu ja katsottavissa offline-tilassa. |");
        // Once the download is done, the progress notification, id 2, is taken away.
        js.await("notification 2 cancelled");
        js.play(DownloadCalls.line("{'call':'Language.setLanguage','args':['sk']}"), calls.download("high", "/missing.mp4", "8", "b"));
        // The failure id is built from course 8 as 8 + 3 = 11 with 1073741824 added, so it differs
        // from the id 11 a success for the same course would get.
        js.await("notification " + (11 + 1073741824) + " Sťahovanie zlyhalo | Stiahnutie kurzu Course 8 zlyhalo. |");
    }

    @Test
    public void unmeteredOnlyDownloadsRunOnlyOnAnUnmeteredNetwork() throws Exception {
        server.files.put("/a.mp4", new byte[1000]);
        server.files.put("/b.mp4", new byte[1000]);
        // Robolectric's active network is a metered mobile one.
        js.play(calls.call("download", "[{'quality':'high','onUnmeteredNetworkOnly':true," + calls.item("/a.mp4", "1", "a") + "}]"));
        js.start.waitFor(1000);
        assertEquals(0, js.count("event Seduo.downloadFinished"));
        // The waiting action is kept for the manager of a restarted app.
        assertEquals(1, DownloadCalls.newApplication().getDownloadManager().getAllTaskStates().length);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        js.await("event Seduo.downloadFinished", calls.json("/a.mp4"));

        // A running download stops when the network turns metered and goes on when it is not.
        server.hold();
        js.play(calls.download("high", "/b.mp4", "1", "b"));
        // Notification 2 must reach half way, with b running, before the network turns metered.
        js.await("notification 2", "(50 %)");
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        server.release();
        js.start.waitFor(1000);
        // Counts cover the whole log: the one finish is a's, so b did not finish while on mobile,
        // and the two stop events match the two metered spells of this test.
        assertEquals(2, js.count("event Seduo.downloadsStopped"));
        assertEquals(1, js.count("event Seduo.downloadFinished"));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        js.await("event Seduo.downloadFinished", calls.json("/b.mp4"));
    }

    /**
     * Makes a connected network of the given type the active one, broadcasts the connectivity
     * change so the app hears of it, then lets the app run 50 ms to react.
     */
    private void setNetwork(int type) throws InterruptedException {
        Context context = MainApplication.instance;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        js.start.waitFor(50);
    }
}
