/*
 * Host action ["@paired", "MAC", "name"]: Bluetooth is on and a device with that address and name
 * (a card terminal, a pinpad) is paired with the tablet: it is among the adapter's bonded devices.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.google.gson.JsonArray;

import java.util.LinkedHashSet;
import java.util.Set;

public class Paired {

    public static void run(Page page, JsonArray args) {
        put(args.get(0).getAsString(), args.get(1).getAsString());
    }

    public static void put(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.remove(device); // paired again: its new name
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }
}
