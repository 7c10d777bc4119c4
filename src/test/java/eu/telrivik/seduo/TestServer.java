/*
 * As a JUnit rule it binds port 0 before each test, so the system picks a free port that url reads
 * back, and it releases the gate and stops after each test. Handlers run on a cached pool, so any
 * number of requests can wait on a hold together and all proceed when release counts the latch
 * down. The files map and the gate may be changed from the test thread while requests are served.
 */
package eu.telrivik.seduo;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * A local HTTP server on 127.0.0.1: serves the bytes put in files by path, typed by the path's
 * extension, 404 otherwise, and keeps the last request's headers. While held, every answer waits
 * until release.
 */
public class TestServer extends ExternalResource {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public volatile Headers lastRequestHeaders;
    /**
     * A latch with count 0 lets await return at once, so the server starts out not holding.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each waiting request ties up one pool thread, so a hold does not stop new requests from
        // arriving and waiting too.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Restores the flag and goes on to serve the answer.
                Thread.currentThread().interrupt();
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            // Recorded after the gate, so a held request is not yet seen here.
            lastRequestHeaders = exchange.getRequestHeaders();
            String type = URLConnection.guessContentTypeFromName(path);
            if (type != null) {
                exchange.getResponseHeaders().add("Content-Type", type);
            }
            // Length -1 sends no body with the 404; note that in this server a length of 0 means
            // chunked, so an empty file is sent chunked.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    protected void after() {
        // Lets any held handler finish before the server stops.
        release();
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void hold() {
        // Each hold swaps in a fresh latch of count 1; requests arriving afterwards wait on it.
        gate = new CountDownLatch(1);
    }

    public void release() {
        gate.countDown();
    }
}
