/*
 * Host action ["@display"] or ["@display", "qualifiers"]: a customer display is attached as a
 * second screen (800x480 unless qualifiers say otherwise), and the app is allowed to draw over other
 * apps, as the shop grants it in Settings for that screen.
 */
package page;

import com.google.gson.JsonArray;

import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

public class Display {

    public static void run(Page page, JsonArray args) {
        ShadowDisplayManager.addDisplay(args.size() > 0 ? args.get(0).getAsString() : "w800dp-h480dp");
        ShadowSettings.setCanDrawOverlays(true);
        page.idle();
    }
}
