/*
 * Host action ["@usbPrinter", "productId_vendorId"]: a USB receipt or label printer is plugged in
 * (printer class, one interface with a bulk OUT and a bulk IN endpoint), its use not yet allowed.
 * ["@usbPrinter", "productId_vendorId", "allow"|"deny"]: the person's answer to Android's prompt for
 * it (plugged in first if needed); Android then sends the app's "USB_PERMISSION" broadcast with the
 * device and the answer. Also the shadow of UsbDeviceConnection (list it in @Config shadows): what the
 * app sends to such a printer's bulk OUT endpoint is kept (received) and shown per connection, ESC/POS
 * as servers.NetworkPrinter describes it, TSPL labels as their command lines.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.google.gson.JsonArray;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import servers.NetworkPrinter;

@Implements(UsbDeviceConnection.class)
public class UsbPrinter extends ShadowUsbDeviceConnection {
    private static final Map<String, UsbDevice> devices = new ConcurrentHashMap<>();
    private static final Map<UsbEndpoint, String> outEndpoints = new ConcurrentHashMap<>();
    private static final Map<String, ByteArrayOutputStream> received = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private String key;

    public static void run(Page page, JsonArray args) {
        String key = args.get(0).getAsString();
        if (args.size() < 2) {
            attach(key, false);
        } else {
            answer(key, args.get(1).getAsString().equals("allow"));
        }
    }

    /** Plugs the printer in (again: its record starts empty). */
    public static UsbDevice attach(String key, boolean allowed) {
        String[] ids = key.split("_");
        UsbEndpoint out = new UsbEndpoint(0x01 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{out,
                new UsbEndpoint(0x02 | UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + key, Integer.parseInt(ids[1]),
                Integer.parseInt(ids[0]), 0, 0, 0, "Printer", "USB printer " + key, "1.0",
                new UsbConfiguration[]{configuration}, key, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return key;
                    }
                });
        devices.put(key, device);
        outEndpoints.put(out, key);
        received.put(key, new ByteArrayOutputStream());
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, allowed);
        return device;
    }

    /** The person allows or denies the app's use of the printer; Android tells the app. */
    public static void answer(String key, boolean allow) {
        UsbDevice device = devices.containsKey(key) && usbManager().getDeviceList().containsValue(devices.get(key))
                ? devices.get(key) : attach(key, false);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, allow);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
    }

    /** All the bytes the app sent to that printer since it was plugged in. */
    public static byte[] received(String key) {
        ByteArrayOutputStream bytes = received.get(key);
        synchronized (bytes) {
            return bytes.toByteArray();
        }
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        String printer = outEndpoints.get(endpoint);
        if (printer == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        key = printer;
        ByteArrayOutputStream bytes = received.get(printer);
        synchronized (bytes) {
            bytes.write(buffer, offset, length);
        }
        pending.write(buffer, offset, length);
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected void close() {
        Page shown = Page.current;
        if (key == null || pending.size() == 0 || shown == null) {
            return;
        }
        shown.print("usb printer " + key + " <- " + pending.size() + " bytes");
        byte[] bytes = pending.toByteArray();
        pending.reset();
        String start = new String(bytes, 0, Math.min(bytes.length, 9), StandardCharsets.ISO_8859_1);
        if (start.startsWith("SIZE ") || start.startsWith("CODEPAGE ")) {
            describeTspl(bytes).forEach(line -> shown.print("    " + line));
        } else {
            NetworkPrinter.describe(bytes, StandardCharsets.UTF_8).forEach(line -> shown.print("    " + line));
        }
    }

    /** TSPL command lines; a BITMAP's data shown as its size. */
    private static List<String> describeTspl(byte[] d) {
        List<String> lines = new ArrayList<>();
        String s = new String(d, Charset.forName("windows-1251"));
        for (int i = 0, end; i < s.length(); i = end + 2) {
            if (s.startsWith("BITMAP ", i)) {
                int head = i;
                for (int commas = 0; commas < 5; commas++) head = s.indexOf(',', head) + 1;
                String[] p = s.substring(i + 7, head).split(",");
                int size = Integer.parseInt(p[2]) * Integer.parseInt(p[3]);
                lines.add(s.substring(i, head) + "<" + size + " bytes>");
                end = s.indexOf("\r\n", head + size);
            } else {
                end = s.indexOf("\r\n", i);
                lines.add(s.substring(i, end < 0 ? s.length() : end));
            }
            if (end < 0) break;
        }
        return lines;
    }
}
