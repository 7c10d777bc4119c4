package eu.telrivik.video;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Serves 1 KB under any name over HTTP on 127.0.0.1 for one test; broken names answer 503. */
public class LocalFiles extends ExternalResource {
    public final Set<String> broken = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean fails = broken.contains(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(fails ? 503 : 200, fails ? -1 : 1024);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(fails ? new byte[0] : new byte[1024]);
            }
        });
        server.start();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    public String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** A source as JavaScript passes it, with a title and description if a title is given. */
    public String source(String name, String title) {
        String uri = "{\"uri\":\"" + uri(name) + "\"";
        return title == null ? uri + "}" : uri + ",\"metadata\":{\"title\":\"" + title + "\",\"description\":\"About " + title + "\"}}";
    }

    /** A line of a calls file calling a VideoModule method. */
    public static String call(String method, String args) {
        return "{\"call\":\"VideoModule." + method + "\",\"args\":[" + args + "]}";
    }
}
