package eu.telrivik.seduo.httpBlob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import eu.telrivik.seduo.JsHost;
import eu.telrivik.seduo.MainApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HttpBlobModuleTest {
    private static final byte[] PDF = "%PDF-1.4 report".getBytes();

    @Rule
    public final JsHost js = new JsHost();

    private HttpServer server;
    private volatile String receivedToken;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/docs/", exchange -> {
            receivedToken = exchange.getRequestHeaders().getFirst("X-Token");
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, PDF.length);
            exchange.getResponseBody().write(PDF);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, 1_000_000);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    body.write(new byte[100]);
                    body.flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts a download and gives its call id. */
    private String startDownload(String options) throws Exception {
        js.play("{\"call\":\"HttpBlob.startDownload\",\"args\":[" + options + "]}");
        String[] lines = js.lines();
        String resolved = lines[lines.length - 1];
        assertTrue(resolved, resolved.startsWith("resolve HttpBlob.startDownload \""));
        return resolved.substring(resolved.indexOf('"') + 1, resolved.length() - 1);
    }

    private JSONObject awaitEvent(String name, String callId) throws Exception {
        String line = js.await("event " + name + " {\"callId\":\"" + callId);
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    private File temp(String name) {
        return new File(MainApplication.instance.getCacheDir(), "temp/" + name);
    }

    @Test
    public void downloadsIntoCacheTempAndReportsTheContentUri() throws Exception {
        String callId = startDownload("{\"url\":\"" + url("/docs/report.pdf") + "\",\"headers\":{\"X-Token\":\"abc\"}}");
        String line = js.await("event HTTP_BLOB_EVENT_COMPLETE");
        assertEquals("event HTTP_BLOB_EVENT_COMPLETE {\"status\":200,\"ok\":true,\"mimeType\":\"application\\/pdf\","
                + "\"path\":\"content:\\/\\/eu.telrivik.seduo.fileprovider\\/temp\\/report.pdf\",\"callId\":\"" + callId + "\"}", line);
        assertEquals("abc", receivedToken);
        assertArrayEquals(PDF, Files.readAllBytes(temp("report.pdf").toPath()));

        startDownload("{\"url\":\"" + url("/docs/report.pdf") + "\",\"fileName\":\"named.pdf\"}");
        js.await("event HTTP_BLOB_EVENT_COMPLETE {\"status\":200,\"ok\":true,\"mimeType\":\"application\\/pdf\",\"path\":\"content:\\/\\/eu.telrivik.seduo.fileprovider\\/temp\\/named.pdf\"");
        assertArrayEquals(PDF, Files.readAllBytes(temp("named.pdf").toPath()));
    }

    @Test
    public void aFailedStatusABadFileNameAndACancelEndAsErrors() throws Exception {
        String missing = startDownload("{\"url\":\"" + url("/missing") + "\"}");
        assertTrue(awaitEvent("HTTP_BLOB_EVENT_ERROR", missing).getString("error").contains("code=404"));
        String escaping = startDownload("{\"url\":\"" + url("/docs/report.pdf") + "\",\"fileName\":\"../x\"}");
        assertEquals("Invalid file name: ../x", awaitEvent("HTTP_BLOB_EVENT_ERROR", escaping).getString("error"));
        assertFalse(new File(MainApplication.instance.getCacheDir(), "x").exists());

        String slow = startDownload("{\"url\":\"" + url("/slow") + "\"}");
        js.start.waitFor(300);
        js.play("{\"call\":\"HttpBlob.cancelDownload\",\"args\":[\"unknown\"]}",
                "{\"call\":\"HttpBlob.cancelDownload\",\"args\":[\"" + slow + "\"]}");
        awaitEvent("HTTP_BLOB_EVENT_ERROR", slow);
        // The unknown call id was ignored: three calls, three errors.
        js.start.waitFor(200);
        assertEquals(3, Arrays.stream(js.lines()).filter(l -> l.startsWith("event HTTP_BLOB_EVENT_ERROR")).count());
    }

    @Test
    public void openDocumentNeedsAViewerApp() throws Exception {
        String document = "\"content://eu.telrivik.seduo.fileprovider/temp/report.pdf\"";
        js.play("{\"call\":\"HttpBlob.openDocument\",\"args\":[" + document + "]}");
        assertEquals("reject HttpBlob.openDocument ERROR_NO_APP_TO_VIEW android.intent.action.VIEW",
                js.await("reject HttpBlob.openDocument"));
        js.play("{\"host\":\"viewer\"}", "{\"call\":\"HttpBlob.openDocument\",\"args\":[" + document + "]}");
        assertEquals("resolve HttpBlob.openDocument true", js.await("resolve HttpBlob.openDocument"));
        assertEquals("activity android.intent.action.VIEW content://eu.telrivik.seduo.fileprovider/temp/report.pdf",
                js.await("activity "));
    }
}
