/*
 * Host action ["@result", requestCode, resultCode, {extras}, "data uri"?]: Android hands MainActivity
 * the result of an activity it started for that request code (another app, a settings screen, a
 * chooser), as it does when that activity finishes. JSON strings, whole numbers, other numbers and
 * booleans become String, int, double and boolean extras; objects and arrays their JSON text.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public class Result {

    public static void run(Page page, JsonArray args) {
        Intent data = new Intent();
        if (args.size() > 2) {
            for (Map.Entry<String, JsonElement> e : args.get(2).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                JsonPrimitive p = v.isJsonPrimitive() ? v.getAsJsonPrimitive() : null;
                if (p != null && p.isBoolean()) {
                    data.putExtra(e.getKey(), p.getAsBoolean());
                } else if (p != null && p.isNumber()) {
                    double d = p.getAsDouble();
                    if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) data.putExtra(e.getKey(), (int) d);
                    else data.putExtra(e.getKey(), d);
                } else {
                    data.putExtra(e.getKey(), p != null ? p.getAsString() : v.toString());
                }
            }
        }
        if (args.size() > 3) {
            data.setData(Uri.parse(args.get(3).getAsString()));
        }
        deliver(page, args.get(0).getAsInt(), args.get(1).getAsInt(), data);
    }

    /** Hands MainActivity the result of the activity it started for requestCode. */
    static void deliver(Page page, int requestCode, int resultCode, Intent data) {
        shadowOf(page.activity).internalCallDispatchActivityResult(null, requestCode, resultCode, data);
        page.idle();
    }
}
