/*
 * Boots the app under Robolectric, with MainActivity set up and the React context built, then
 * plays a file of JSON command lines as JavaScript would. Each line can call a module's React
 * method with converted arguments, print a module's constants, wait, pause, resume or rotate the
 * host, install a viewer app, or create, update or drop a video view. After every line, pump runs
 * the main looper, starts the services the app asked for (reusing bound or earlier instances), and
 * logs started activities and changed or cancelled notifications through JsConsole, the output the
 * tests await. boot must run before play; tests also call waitFor, pump and module through
 * js.start.
 */
package eu.telrivik.seduo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;

import androidkeystore.AndroidKeyStoreProvider;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JsConsole;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.ui.PlayerView;

import eu.telrivik.seduo.MainActivity;
import eu.telrivik.seduo.MainApplication;
import eu.telrivik.video.react.ReactVideoModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: boots the app under Robolectric as Android and React Native would, then plays
 * JavaScript's part from the calls file named by -Dcalls, one JSON object a line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The step of waitFor: each 10 ms of real sleep is matched by 10 ms on the main looper's
     * clock.
     */
    private static final long STEP_MS = 10;

    private ActivityController<MainActivity> activity;
    private ReactInstanceManager host;
    /**
     * Services created here for plain starts, by class name, so a later start reaches the same
     * instance.
     */
    private final Map<String, Service> startedServices = new HashMap<>();
    /**
     * Notification texts by id as of the last pump, so that only changes and cancels are printed.
     */
    private final Map<Integer, String> shownNotifications = new HashMap<>();
    /**
     * Counts up across all starts, so each onStartCommand gets a new start id.
     */
    private int startId;
    /**
     * Built on the first view command, once the React context and the activity exist.
     */
    private NativeViewHierarchyManager views;

    @Test
    public void start() throws Exception {
        boot();
        // The calls file's path comes from the calls system property; its lines are played in
        // order until the file ends.
        try (BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("calls")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                play(line);
            }
        }
    }

    /** Registers the key store, creates and resumes MainActivity, and builds the React host's modules. */
    public void boot() {
        // Bound services are created and connected by Robolectric, as Android would.
        System.setProperty("robolectric.bindRealServices", "true");
        // Installed before the activity is set up, so it is in place for anything setup does.
        AndroidKeyStoreProvider.install();
        // A start that no installed app handles fails, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // setup takes MainActivity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        host = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        // Builds the React context so module and view lookups work; pump then runs what it posted
        // to the main looper.
        host.createReactContext();
        pump();
    }

    /** Plays one line of the calls file. */
    public void play(String line) throws Exception {
        line = line.trim();
        // Blank lines and lines starting with # are skipped, so a calls file can carry comments.
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        JSONObject command = new JSONObject(line);
        // The first of call, constants, wait, host and view that the object has decides the
        // command; an object with none of them only pumps.
        if (command.has("call")) {
            call(command.getString("call"), command.optJSONArray("args"));
        } else if (command.has("constants")) {
            String name = command.getString("constants");
            JsConsole.print("constants " + name, Arguments.fromJava(((ReactContextBaseJavaModule) module(name)).getConstants()));
        } else if (command.has("wait")) {
            waitFor(command.getLong("wait"));
        } else if (command.has("host")) {
            host(command.getString("host"));
        } else if (command.has("view")) {
            view(command.getJSONObject("view"));
        }
        // Every played line ends with a pump, so its effects are printed before the next line.
        pump();
    }

    /** Plays React's UI manager for the view of a tag: creates or updates it with props, or drops it. */
    private void view(JSONObject command) throws Exception {
        // The manager needs the React context and the activity, so it is made once and kept,
        // holding views across commands.
        if (views == null) {
            views = new NativeViewHierarchyManager(
                    new ThemedReactContext(host.getCurrentReactContext(), activity.get()), host.getViewManagers());
        }
        int tag = command.getInt("tag");
        if (command.optBoolean("drop")) {
            // A dropped view prints nothing.
            views.dropView(tag);
            return;
        }
        ReadableMap props = (ReadableMap) Arguments.fromJava(toJava(command.getJSONObject("props")));
        ViewGroup view = (ViewGroup) views.updateView(tag, "VideoView", props);
        // The view's first child is taken as its PlayerView.
        PlayerView playerView = (PlayerView) view.getChildAt(0);
        Method getPlayerId = view.getClass().getMethod("getPlayerId");
        getPlayerId.setAccessible(true);
        String playerId = (String) getPlayerId.invoke(view);
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("playerId", playerId);
        // True only when the view holds a player and it is the same object the module has under
        // that id.
        shown.put("player", playerView.getPlayer() != null
                && playerView.getPlayer() == ((ReactVideoModule) module("VideoModule")).getPlayer(playerId));
        shown.put("keepScreenOn", view.getKeepScreenOn());
        shown.put("resizeMode", playerView.getResizeMode());
        shown.put("controls", playerView.getUseController());
        shown.put("textureView", playerView.getSurfaceType() == 2);
        JsConsole.print("view " + tag, new JSONObject(shown));
    }

    /** Lets the app run for ms: the main looper's clock moves with real time while other threads work. */
    public void waitFor(long ms) throws InterruptedException {
        // The loop rounds up to whole steps: waitFor(25) runs steps at 0, 10 and 20, so 30 ms
        // pass, and waitFor(0) does nothing.
        for (long waited = 0; waited < ms; waited += STEP_MS) {
            Thread.sleep(STEP_MS);
            // The sleep lets the app's other threads work, the looper's clock moves by the same 10
            // ms, and pump then prints what happened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            pump();
        }
    }

    private void call(String name, JSONArray args) throws Exception {
        // The name is Module.method: the part before the dot picks the module, the part after it
        // picks the method.
        String[] parts = name.split("\\.");
        NativeModule module = module(parts[0]);
        Method method = null;
        for (Method candidate : module.getClass().getMethods()) {
            // Only methods marked @ReactMethod count; with overloads the last one found wins,
            // since the loop does not stop.
            if (candidate.getName().equals(parts[1]) && candidate.isAnnotationPresent(ReactMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No method " + name);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        boolean hasPromise = false;
        for (int i = 0; i < types.length; i++) {
            // A Promise parameter gets a PromiseImpl named after the call and takes no JSON
            // argument, yet args are indexed over all parameters, so they must line up with the
            // full parameter list.
            if (types[i] == Promise.class) {
                values[i] = new PromiseImpl(name);
                hasPromise = true;
            } else {
                // A missing argument comes out of opt as null and is passed as null.
                values[i] = convert(args == null ? null : args.opt(i), types[i]);
            }
        }
        method.invoke(module, values);
        // A method without a promise leaves no other mark in the log, so called is printed for it.
        if (!hasPromise) {
            JsConsole.println("called " + name);
        }
    }

    /** A JSON value as the bridge hands it to a parameter of the given type. */
    private static Object convert(Object json, Class<?> type) {
        Object value = Arguments.fromJava(toJava(json));
        // A number that comes back as Double is cut to the parameter's type, so 2.9 for an int
        // gives 2; any other value goes through as it is.
        if (value instanceof Double) {
            double number = (Double) value;
            if (type == int.class || type == Integer.class) {
                return (int) number;
            } else if (type == long.class || type == Long.class) {
                return (long) number;
            } else if (type == float.class || type == Float.class) {
                return (float) number;
            }
        }
        return value;
    }

    private static Object toJava(Object json) {
        // Turns JSON objects and arrays into maps and lists, recursively, and JSONObject.NULL into
        // null, the forms Arguments.fromJava takes.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    public MainActivity getActivity() {
        return activity.get();
    }

    public NativeModule module(String name) {
        // Searches the current React context's modules by registered name; an unknown name throws.
        for (NativeModule module : host.getCurrentReactContext().getNativeModules()) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        throw new IllegalArgumentException("No module " + name);
    }

    private void host(String what) {
        switch (what) {
            case "pause":
                activity.pause();
                break;
            case "resume":
                activity.resume();
                break;
            case "viewer":
                installViewer();
                break;
            case "landscape":
            case "portrait":
                // Adds the orientation qualifier, applies it through a configuration change and
                // prints the decor view's system UI flags that result.
                RuntimeEnvironment.setQualifiers(what.equals("landscape") ? "+land" : "+port");
                activity.configurationChange();
                JsConsole.println("host " + what + " systemUiVisibility="
                        + activity.get().getWindow().getDecorView().getSystemUiVisibility());
                break;
            default:
                throw new IllegalArgumentException("Unknown host command " + what);
        }
    }

    /** Installs an app that views any file or link, as a device with a viewer has. */
    private static void installViewer() {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewerActivity");
        // The filter matches VIEW with the default category for content, file, http and https
        // data.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : new String[] {"content", "file", "http", "https"}) {
            filter.addDataScheme(scheme);
        }
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registered with the shadow package manager so that checkActivities finds a handler for
        // VIEW starts.
        packageManager.addActivityIfNotPresent(viewer);
        packageManager.addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Runs what is due on the main looper, then, as Android would, creates the services the app
     * started and hands them their intents, and prints the activities it started and the
     * notifications that changed.
     */
    public void pump() {
        // Runs due main-looper work first, so the services and activities it starts are seen
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the started-service queue; a service that starts another in onStartCommand is
        // picked up by the same loop.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            Object boundRecord = boundServiceRecord(component);
            // An intent found in the bound record's binders is a bind that Robolectric already
            // served, not a start.
            if (boundRecord != null && ((Map<?, ?>) field(boundRecord, "binders")).containsKey(new Intent.FilterComparison(intent))) {
                continue; // a binding, which Robolectric has already handed over
            }
            // A service that Robolectric created for a binding gets the start itself; otherwise
            // the instance kept from an earlier start is used.
            Service service = boundRecord != null ? (Service) field(boundRecord, "service") : startedServices.get(component.getClassName());
            if (service == null) {
                service = createService(component, intent);
            }
            // startId counts up over every start in this run.
            service.onStartCommand(intent, 0, ++startId);
            // Idles after each start, so work it posted runs before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            // Each started activity is logged as activity, its action and its data.
            JsConsole.println("activity " + intent.getAction() + " " + intent.getData());
        }
        printNotifications(application);
    }

    private Service createService(ComponentName component, Intent intent) {
        try {
            // Creates the service with the start intent and keeps it by class name for later
            // starts.
            Service service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent)
                    .create().get();
            startedServices.put(component.getClassName(), service);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Robolectric's record of a service it created for a binding, or null. */
    private static Object boundServiceRecord(ComponentName component) {
        Object shadowInstrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // Reads Robolectric's private realBoundServices records by reflection; the map is keyed by
        // component.
        Map<?, ?> records = (Map<?, ?>) field(field(shadowInstrumentation, "realBoundServices"), "records");
        return records.get(component);
    }

    private static Object field(Object object, String name) {
        // Walks up the class chain, so a field declared in a superclass is found too; a name found
        // nowhere throws.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No field " + name);
    }

    private void printNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> shown = new HashMap<>();
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            Notification notification = active.getNotification();
            // A missing title or text prints as null and a missing progress as 0; a playback
            // notification with no progress gives progress 0/0.
            String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | progress "
                    + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                    + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            shown.put(active.getId(), text);
            // Only text that differs from the last pump is printed, so an unchanged notification
            // is printed once.
            if (!text.equals(shownNotifications.get(active.getId()))) {
                JsConsole.println("notification " + active.getId() + " " + text);
            }
        }
        // Ids shown last time but gone now are printed as cancelled.
        for (Integer id : shownNotifications.keySet()) {
            if (!shown.containsKey(id)) {
                JsConsole.println("notification " + id + " cancelled");
            }
        }
        // The snapshot is replaced, so a cancel is reported once and a notification that returns
        // is printed anew.
        shownNotifications.clear();
        shownNotifications.putAll(shown);
    }
}
