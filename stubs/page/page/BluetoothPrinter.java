/*
 * Host action ["@bluetoothPrinter", "MAC", "name"]: Bluetooth is on and a Bluetooth receipt printer
 * (serial port profile) with that address and name is in reach. What the app writes on its socket
 * is kept (received) and shown per write, as servers.NetworkPrinter describes ESC/POS.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.google.gson.JsonArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import servers.NetworkPrinter;

public class BluetoothPrinter {
    /** The printers in reach in this run. */
    static final List<BluetoothDevice> inReach = Collections.synchronizedList(new ArrayList<>());
    private static Page run;
    /** What the app wrote on the printer's socket. */
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public static void run(Page page, JsonArray args) throws IOException {
        put(page, args.get(0).getAsString(), args.get(1).getAsString());
    }

    public static BluetoothDevice put(Page page, String mac, String name) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        if (run != page) {
            inReach.clear();
            run = page;
        }
        inReach.add(device);
        received.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                received.write(b, off, len);
                byte[] bytes = java.util.Arrays.copyOfRange(b, off, off + len);
                page.print("bluetooth printer " + mac + " <- " + len + " bytes");
                NetworkPrinter.describe(bytes, StandardCharsets.UTF_8).forEach(line -> page.print("    " + line));
            }
        });
        return device;
    }
}
