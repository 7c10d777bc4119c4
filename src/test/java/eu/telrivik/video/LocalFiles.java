package eu.telrivik.video;

import eu.telrivik.seduo.TestServer;

/** A test server whose files are the video sources JavaScript passes; each holds 1 KB. */
public class LocalFiles extends TestServer {
    public String uri(String name) {
        files.putIfAbsent("/" + name, new byte[1024]);
        return url("/" + name);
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
