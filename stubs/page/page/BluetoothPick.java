/*
 * Host action ["@bluetoothPick", "MAC"]: on the printer search screen the app opened
 * (BluetoothActivity), location use is allowed, the search finds the printers in reach (those of
 * @bluetoothPrinter), the person taps the one with that address and confirms; the screen's result
 * goes back to the app.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pro.renbevia.R;
import pro.renbevia.module.escpos.bluetooth.universal.BluetoothActivity;

public class BluetoothPick {

    public static void run(Page page, JsonArray args) {
        String mac = args.get(0).getAsString();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowActivity.IntentForResult opened = shadowOf(page.activity).getNextStartedActivityForResult();
        BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class, opened.intent).setup().get();
        for (BluetoothDevice device : BluetoothPrinter.inReach) {
            screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        page.idle();
        ListView list = screen.findViewById(R.id.devices_list_view);
        for (int i = 0; i < list.getCount(); i++) {
            if (((BluetoothDevice) list.getItemAtPosition(i)).getAddress().equals(mac)) {
                list.performItemClick(null, i, i);
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        page.print("dialog text: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        shadowOf(page.activity).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        page.idle();
    }
}
