/*
 * Host action ["@result", requestCode, resultCode, {extras}]: another app or screen answers the
 * activity with a result (what a started screen's setResult or a driver app's pending result
 * delivers), handed to MainActivity.onActivityResult on the main thread. Whole numbers in the
 * extras go in as int, other values as text or boolean.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public class Result {

    public static void run(Page page, JsonArray args) {
        Intent data = new Intent();
        if (args.size() > 2) {
            for (Map.Entry<String, JsonElement> e : args.get(2).getAsJsonObject().entrySet()) {
                JsonPrimitive v = e.getValue().getAsJsonPrimitive();
                if (v.isBoolean()) data.putExtra(e.getKey(), v.getAsBoolean());
                else if (v.isNumber() && v.getAsDouble() == v.getAsInt()) data.putExtra(e.getKey(), v.getAsInt());
                else data.putExtra(e.getKey(), v.getAsString());
            }
        }
        shadowOf(page.activity).callOnActivityResult(args.get(0).getAsInt(), args.get(1).getAsInt(), data);
        page.idle();
    }
}
