/*
 * The page stand-in: the shop's web app can't be had here and Robolectric's WebView runs no
 * JavaScript, so this plays the page. It starts MainActivity as Android starts it, takes the object
 * the activity registered as "Android", makes the page's calls on a bridge thread as a WebView does,
 * and shows what the page and a person would see. Host actions (what Android or a device does) are
 * the @-lines of PageStandIn.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonElement;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;

import pro.renbevia.MainActivity;
import pro.renbevia.R;

public class Page {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Object bridge;
    private final PrintStream out;
    private int scripts, toasts, dialogs, notifications, broadcasts;
    /** The WebView's "JavaBridge" thread (it has a Looper): page calls and the renderer's answers run there. */
    private static Handler javaBridge;
    /** The page of this run, for stand-ins that show what they got. */
    static volatile Page current;

    private Page(PrintStream out) {
        this.out = out;
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        bridge = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
        idle();
    }

    /** Starts the app; what it shows is printed to out (null: kept quiet). */
    public static Page start(PrintStream out) {
        RecordingWebView.scripts.clear();
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.setDaemon(true);
        thread.start();
        javaBridge = new Handler(thread.getLooper());
        return current = new Page(out);
    }

    /**
     * Makes one page call on a bridge thread, as a WebView does, while the main thread runs; args
     * are passed as the page passes them (objects as their JSON text).
     */
    public Object call(String name, Object... args) throws Exception {
        Method method = find(name, args.length);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = convert(args[i], method.getParameterTypes()[i]);
        }
        FutureTask<Object> task = new FutureTask<>(() -> method.invoke(bridge, values));
        onBridge(task);
        while (!task.isDone()) {
            idle();
            Thread.sleep(2);
        }
        idle();
        return task.get();
    }

    /** Runs r on the bridge thread, as the WebView runs the page's calls. */
    static void onBridge(Runnable r) {
        javaBridge.post(r);
    }

    /** Lets the app work for that long, the main looper running. */
    public void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scripts sent to the page so far. */
    public List<String> scripts() {
        return RecordingWebView.scripts;
    }

    /** Prints what appeared since the last time: scripts, toasts, dialogs, notifications, intents. */
    public void show() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> js = RecordingWebView.scripts;
        for (; scripts < js.size(); scripts++) {
            print("page <- " + js.get(scripts));
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            print("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (; dialogs < shownDialogs.size(); dialogs++) {
            Dialog dialog = shownDialogs.get(dialogs);
            print("dialog: " + (dialog instanceof AlertDialog
                    ? shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage()
                    : dialog.getClass().getName()));
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notifications < posted.size(); notifications++) {
            Bundle extras = posted.get(notifications).extras;
            print("notification: " + extras.get(Notification.EXTRA_TITLE) + " / " + extras.get(Notification.EXTRA_TEXT));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            print("activity started: " + describe(intent));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            print("service started: " + describe(intent));
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            print("broadcast: " + describe(sent.get(broadcasts)));
        }
    }

    public static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent.getAction() != null) sb.append(intent.getAction()).append(' ');
        if (intent.getComponent() != null) sb.append(intent.getComponent().flattenToShortString()).append(' ');
        if (intent.getPackage() != null) sb.append("package=").append(intent.getPackage()).append(' ');
        if (intent.getData() != null) sb.append(intent.getData()).append(' ');
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                sb.append(key).append('=').append(value instanceof Intent ? "{" + describe((Intent) value) + "}" : value).append(' ');
            }
        }
        return sb.toString().trim();
    }

    void print(String line) {
        if (out != null) {
            out.println("  " + line);
        }
    }

    private Method find(String name, int count) {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == count && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException("no bridge method " + name + " with " + count + " arguments");
    }

    private static Object convert(Object arg, Class<?> type) {
        if (arg instanceof JsonElement) {
            JsonElement e = (JsonElement) arg;
            if (type == String.class) return e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
            if (type == boolean.class) return e.getAsBoolean();
            if (type == int.class) return e.getAsInt();
            if (type == double.class) return e.getAsDouble();
        }
        return arg;
    }
}
