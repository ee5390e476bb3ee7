/*
 * Host action ["@result", requestCode, resultCode, {extras}]: another app (or screen) the app
 * started for a result finishes, and its answer comes back to MainActivity's onActivityResult.
 * resultCode -1 is RESULT_OK, 0 RESULT_CANCELED; extras are strings (none: no data intent).
 */
package page;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Result {

    public static void run(Page page, JsonArray args) {
        Intent data = null;
        if (args.size() > 2) {
            data = new Intent();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) args.get(2)).entrySet()) {
                data.putExtra(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, page.activity, "onActivityResult",
                ClassParameter.from(int.class, args.get(0).getAsInt()),
                ClassParameter.from(int.class, args.get(1).getAsInt()),
                ClassParameter.from(Intent.class, data));
        page.idle();
    }
}
