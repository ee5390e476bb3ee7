/*
 * Host action ["@pinpad", "MAC", "serial"]: the Datecs pinpad (the stand-in com.datecs.pinpad.Pinpad)
 * with that Bluetooth address and serial number is paired with the tablet and in reach, and the
 * person has let the app use Bluetooth (location allowed). A card is held to it with @card.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.datecs.pinpad.DeviceInfo;
import com.google.gson.JsonArray;

import org.robolectric.RuntimeEnvironment;

public class Pinpad {

    public static void run(Page page, JsonArray args) {
        String serial = args.get(1).getAsString();
        Paired.put(args.get(0).getAsString(), "DPP-250");
        com.datecs.pinpad.Pinpad.identity = new DeviceInfo(serial, "DPP-250", "EMV", "1.0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
