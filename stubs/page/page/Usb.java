/*
 * Host action ["@usb", "pid_vid", "host:port"] of the page stand-in: plugs in a USB serial device
 * known by "<productId>_<vendorId>" (decimal, as the app's settings name it), permission granted.
 * Its bytes go to host:port through the com.felhr.usbserial stand-in, so a stand-in terminal,
 * scale or register listening there answers over "USB".
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.google.gson.JsonArray;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class Usb {

    public static void run(Page page, JsonArray args) {
        attach(args.get(0).getAsString(), args.get(1).getAsString());
    }

    /** Attaches the device "pid_vid" bound to "host:port" and returns it. */
    public static UsbDevice attach(String key, String hostPort) {
        String[] ids = key.split("_");
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/" + key);
        ReflectionHelpers.setField(device, "mProductId", Integer.parseInt(ids[0]));
        ReflectionHelpers.setField(device, "mVendorId", Integer.parseInt(ids[1]));
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[0]);
        UsbSerialDevice.bridge(key, hostPort);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
