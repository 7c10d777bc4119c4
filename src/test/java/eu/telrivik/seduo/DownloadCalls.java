package eu.telrivik.seduo;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/** Calls-file lines for DownloadVideo (' stands for ") and waits for what the app prints. */
final class DownloadCalls {
    private final JsHost js;
    private final TestServer server;

    DownloadCalls(JsHost js, TestServer server) {
        this.js = js;
        this.server = server;
    }

    /** A new MainApplication on the same app data, as after a restart. */
    static MainApplication newApplication() {
        MainApplication application = new MainApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, application, "attachBaseContext",
                ClassParameter.from(Context.class, MainApplication.instance.getBaseContext()));
        application.onCreate();
        return application;
    }

    static String line(String json) {
        return json.replace('\'', '"');
    }

    /** The fields of an item: the served path's URL and a meta naming course and lesson. */
    String item(String path, String course, String lesson) {
        return "'uri':'" + server.url(path) + "','meta':{'courseId':'" + course + "','courseName':'Course " + course
                + "','lessonId':'" + lesson + "','lessonName':'Lesson " + lesson + "'}";
    }

    String download(String quality, String path, String course, String lesson) {
        return call("download", "[{'quality':'" + quality + "'," + item(path, course, lesson) + "}]");
    }

    String call(String method, String args) {
        return line("{'call':'DownloadVideo." + method + "','args':" + args + "}");
    }

    /** The served path's URL as the printed JSON escapes it. */
    String json(String path) {
        return server.url(path).replace("/", "\\/");
    }

    long count(String... parts) {
        return Arrays.stream(js.lines()).filter(l -> Arrays.stream(parts).allMatch(l::contains)).count();
    }

    /** The first line holding every part, letting the app run up to ten seconds for it. */
    String await(String... parts) throws InterruptedException {
        for (int waited = 0; waited < 10_000; waited += 50) {
            for (String line : js.lines()) {
                if (Arrays.stream(parts).allMatch(line::contains)) {
                    return line;
                }
            }
            js.start.waitFor(50);
        }
        fail("No line with " + Arrays.toString(parts) + " in:\n" + String.join("\n", js.lines()));
        return null;
    }
}
