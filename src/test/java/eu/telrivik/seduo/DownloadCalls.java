package eu.telrivik.seduo;

import android.content.Context;
import android.content.ContextWrapper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


/** Calls-file lines for DownloadVideo (' stands for "). */
final class DownloadCalls {
    private final TestServer server;

    DownloadCalls(TestServer server) {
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
}
