/*
 * Part of the page stand-in: a home screen. Widgets are placed and pressed by the home screen, not
 * the page. Host action ["@widget", "CashboxWidget", {"period": "Today", "point": "Main Street",
 * "seller": "Anna"}] places a widget as a launcher does on Robolectric's AppWidgetManager: binds a
 * new id to the provider, sends the provider the system's first update, runs the configure activity
 * its appwidget-provider names with those choices (spinner texts; one left out stays as offered),
 * presses create, takes the widget off again unless the screen answered OK, and prints what the
 * widget shows: its visible texts, a spinner while loading, and its graph saved as a PNG.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import pro.renbevia.R;

public class Widget {

    private static int nextId = 100;

    public static void run(Page page, JsonArray args) throws Exception {
        Class<?> provider = Class.forName("pro.renbevia.widgets." + args.get(0).getAsString());
        int id = place(provider, args.size() > 1 ? args.get(1).getAsJsonObject() : new JsonObject());
        print(page, id);
    }

    /** Places a widget of that provider, configured with the choices; its id, or -1 if not kept. */
    public static int place(Class<?> provider, JsonObject choices) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(context, provider);
        int id = nextId++;
        shadowOf(manager()).bindAppWidgetId(id, component);
        waitForUpdate(id, () -> system(component, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id})));
        String configure = configureActivity(component);
        if (configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(context, configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            Object before = lastViews(id);
            if (configure(intent, choices) != Activity.RESULT_OK) {
                remove(id);
                return -1;
            }
            waitForUpdate(id, before);
        }
        return id;
    }

    /** Runs a configure screen started with that intent: picks the choices, presses its button. */
    public static int configure(Intent intent, JsonObject choices) {
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            choose(activity, R.id.period, choices, "period");
            choose(activity, R.id.implementation_point, choices, "point");
            choose(activity, R.id.seller, choices, "seller");
            activity.findViewById(R.id.create).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(activity).getResultCode();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void choose(Activity activity, int spinnerId, JsonObject choices, String name) {
        if (!choices.has(name)) {
            return;
        }
        Spinner spinner = activity.findViewById(spinnerId);
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(choices.get(name).getAsString())) {
                spinner.setSelection(i);
                return;
            }
            offered.append(" \"").append(spinner.getItemAtPosition(i)).append('"');
        }
        throw new IllegalArgumentException("no " + name + " " + choices.get(name) + "; offered:" + offered);
    }

    /** Takes the widget off the home screen: the provider is told, the id unbound. */
    public static void remove(int id) {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(shadowOf(manager()), "widgetInfos");
        ComponentName component = ReflectionHelpers.getField(widgets.get(id), "providerComponent");
        system(component, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        widgets.remove(id);
    }

    /**
     * A broadcast of the widget service to one provider, delivered as Android does: to a new
     * instance of that provider only (Robolectric's sendBroadcast would also hand it to the other
     * providers whose filter matches).
     */
    private static void system(ComponentName component, Intent intent) {
        try {
            Context context = RuntimeEnvironment.getApplication();
            BroadcastReceiver provider = (BroadcastReceiver) Class.forName(component.getClassName()).getConstructor().newInstance();
            provider.onReceive(context, intent.setComponent(component));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the action, then lets the app work until the widget has been drawn anew and is no longer loading. */
    public static void waitForUpdate(int id, Runnable action) throws InterruptedException {
        Object before = lastViews(id);
        action.run();
        waitForUpdate(id, before);
    }

    private static void waitForUpdate(int id, Object before) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = lastViews(id) == null ? null : shadowOf(manager()).getViewFor(id);
            if (lastViews(id) != before && view != null && !loading(view)) {
                break;
            }
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object lastViews(int id) {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(shadowOf(manager()), "widgetInfos");
        return widgets.containsKey(id) ? ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews") : null;
    }

    private static boolean loading(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ProgressBar) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** What the widget shows: its layout, then by view name the visible texts, "loading" spinners, the graph's PNG file. */
    public static Map<String, String> shows(int id) throws Exception {
        Map<String, String> shown = new LinkedHashMap<>();
        RemoteViews views = (RemoteViews) lastViews(id);
        if (views != null) {
            shown.put("layout", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(views.getLayoutId()));
            collect(shadowOf(manager()).getViewFor(id), id, shown);
        }
        return shown;
    }

    private static void collect(View view, int id, Map<String, String> shown) throws Exception {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView && name != null) {
            shown.put(name, ((TextView) view).getText().toString());
        } else if (view instanceof ProgressBar && name != null) {
            shown.put(name, "loading");
        } else if (view.getId() == R.id.statistic_graph && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            Map<Integer, Object> widgets = ReflectionHelpers.getField(shadowOf(manager()), "widgetInfos");
            ComponentName provider = ReflectionHelpers.getField(widgets.get(id), "providerComponent");
            File png = new File("target/widgets/" + provider.getClassName().replaceAll(".*\\.", "") + "-" + id + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shown.put(name, png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, shown);
            }
        }
    }

    static void print(Page page, int id) throws Exception {
        if (page == null) {
            return;
        }
        if (id < 0) {
            page.print("widget: not placed (its configure screen did not answer OK)");
            return;
        }
        page.print("widget " + id + ":");
        shows(id).forEach((name, text) -> page.print("  " + name + ": " + text));
    }

    /** The configure activity the provider's appwidget-provider resource names, or null. */
    private static String configureActivity(ComponentName component) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo info = context.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        XmlResourceParser xml = context.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
    }

    public static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }
}
