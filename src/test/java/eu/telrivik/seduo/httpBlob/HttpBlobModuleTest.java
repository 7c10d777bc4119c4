/*
 * Checks the HttpBlob module through calls played as JavaScript. Downloads from the test server
 * land under the cache's temp folder and are reported as a file-provider content URI; request
 * headers reach the server, and a fileName option replaces the name taken from the URL. A 404, a
 * file name that leaves the folder, or a cancel each end in an error event for that call id.
 * startDownload resolves at once with a call id that the later events carry. openDocument is
 * checked first with no app that views files and then with one installed by the host.
 */
package eu.telrivik.seduo.httpBlob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.telrivik.seduo.JsHost;
import eu.telrivik.seduo.MainApplication;
import eu.telrivik.seduo.TestServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpBlobModuleTest {
    private static final byte[] PDF = "%PDF-1.4 report".getBytes();

    @Rule
    public final JsHost js = new JsHost();
    @Rule
    public final TestServer server = new TestServer();

    /** Starts a download and gives its call id. */
    private String startDownload(String options) throws Exception {
        js.play("{\"call\":\"HttpBlob.startDownload\",\"args\":[" + options + "]}");
        String[] lines = js.lines();
        // The promise is expected to resolve within the play, before any download event, so its
        // line is the last one printed.
        String resolved = lines[lines.length - 1];
        assertTrue(resolved, resolved.startsWith("resolve HttpBlob.startDownload \""));
        // The id is what lies between the first quote and the closing one: resolve
        // HttpBlob.startDownload "x1" gives x1.
        return resolved.substring(resolved.indexOf('"') + 1, resolved.length() - 1);
    }

    private JSONObject awaitEvent(String name, String callId) throws Exception {
        String line = js.await("event " + name + " {\"callId\":\"" + callId);
        // The event's JSON starts at the first brace, after the event name.
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    private File temp(String name) {
        // Where the module writes its downloads: the temp folder under the app's cache dir.
        return new File(MainApplication.instance.getCacheDir(), "temp/" + name);
    }

    @Test
    public void downloadsIntoCacheTempAndReportsTheContentUri() throws Exception {
        server.files.put("/docs/report.pdf", PDF);
        String callId = startDownload("{\"url\":\"" + server.url("/docs/report.pdf") + "\",\"headers\":{\"X-Token\":\"abc\"}}");
        String line = js.await("event HTTP_BLOB_EVENT_COMPLETE");
        assertEquals("event HTTP_BLOB_EVENT_COMPLETE {\"status\":200,\"ok\":true,\"mimeType\":\"application\\/pdf\","
                + "\"path\":\"content:\\/\\/eu.telrivik.seduo.fileprovider\\/temp\\/report.pdf\",\"callId\":\"" + callId + "\"}", line);
        // The custom header from the options went out with the request.
        assertEquals("abc", server.lastRequestHeaders.getFirst("X-Token"));
        assertArrayEquals(PDF, Files.readAllBytes(temp("report.pdf").toPath()));

        // A fileName option decides the saved name, here named.pdf instead of report.pdf from the
        // URL.
        startDownload("{\"url\":\"" + server.url("/docs/report.pdf") + "\",\"fileName\":\"named.pdf\"}");
        js.await("event HTTP_BLOB_EVENT_COMPLETE {\"status\":200,\"ok\":true,\"mimeType\":\"application\\/pdf\",\"path\":\"content:\\/\\/eu.telrivik.seduo.fileprovider\\/temp\\/named.pdf\"");
        assertArrayEquals(PDF, Files.readAllBytes(temp("named.pdf").toPath()));
    }

    @Test
    public void aFailedStatusABadFileNameAndACancelEndAsErrors() throws Exception {
        String missing = startDownload("{\"url\":\"" + server.url("/missing") + "\"}");
        assertTrue(awaitEvent("HTTP_BLOB_EVENT_ERROR", missing).getString("error").contains("code=404"));
        server.files.put("/docs/report.pdf", PDF);
        String escaping = startDownload("{\"url\":\"" + server.url("/docs/report.pdf") + "\",\"fileName\":\"../x\"}");
        assertEquals("Invalid file name: ../x", awaitEvent("HTTP_BLOB_EVENT_ERROR", escaping).getString("error"));
        // The ../ name is refused before anything is written, so no x appears next to temp in the
        // cache dir.
        assertFalse(new File(MainApplication.instance.getCacheDir(), "x").exists());

        server.hold();
        String slow = startDownload("{\"url\":\"" + server.url("/docs/report.pdf") + "\"}");
        // Cancels an id that no download has, then the held download.
        js.play("{\"call\":\"HttpBlob.cancelDownload\",\"args\":[\"unknown\"]}",
                "{\"call\":\"HttpBlob.cancelDownload\",\"args\":[\"" + slow + "\"]}");
        assertEquals("Canceled", awaitEvent("HTTP_BLOB_EVENT_ERROR", slow).getString("error"));
        // The unknown call id was ignored: three calls, three errors.
        js.start.waitFor(200);
        assertEquals(3, js.count("event HTTP_BLOB_EVENT_ERROR"));
    }

    @Test
    public void openDocumentNeedsAViewerApp() throws Exception {
        String document = "\"content://eu.telrivik.seduo.fileprovider/temp/report.pdf\"";
        // Start checks activities, so with no viewer installed the VIEW intent finds no app and
        // the promise is rejected with the intent's action.
        js.play("{\"call\":\"HttpBlob.openDocument\",\"args\":[" + document + "]}");
        assertEquals("reject HttpBlob.openDocument ERROR_NO_APP_TO_VIEW android.intent.action.VIEW",
                js.await("reject HttpBlob.openDocument"));
        // Once the host installs a viewer, the same call resolves true and the started activity is
        // logged with its action and URI.
        js.play("{\"host\":\"viewer\"}", "{\"call\":\"HttpBlob.openDocument\",\"args\":[" + document + "]}");
        assertEquals("resolve HttpBlob.openDocument true", js.await("resolve HttpBlob.openDocument"));
        assertEquals("activity android.intent.action.VIEW content://eu.telrivik.seduo.fileprovider/temp/report.pdf",
                js.await("activity "));
    }
}
