/*
 * Part of the page stand-in's home screen (see Widget). Host action ["@press", "CashboxWidget",
 * "refresh"] presses that button on the last placed widget of that kind, as a person does; for
 * "settings" the configure screen it opens is run as Widget's placing runs it, with the choices
 * given as a fourth element ({"period": "Today"}; none: pressed as shown). Prints what the widget
 * then shows.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class Press {

    public static void run(Page page, JsonArray args) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(context, Class.forName("pro.renbevia.widgets." + args.get(0).getAsString()));
        int id = Arrays.stream(Widget.manager().getAppWidgetIds(component)).max().orElseThrow();
        press(id, args.get(1).getAsString(), args.size() > 2 ? args.get(2).getAsJsonObject() : new JsonObject());
        Widget.print(page, id);
    }

    /** Presses the widget's button of that view name, runs a configure screen it opens, waits for the widget. */
    public static void press(int id, String button, JsonObject choices) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        int viewId = context.getResources().getIdentifier(button, "id", context.getPackageName());
        Widget.waitForUpdate(id, () -> {
            shadowOf(Widget.manager()).getViewFor(id).findViewById(viewId).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                Widget.configure(started, choices);
            }
        });
    }
}
