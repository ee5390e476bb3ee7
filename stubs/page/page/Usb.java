/*
 * Host action ["@usb", "productId_vendorId", "host:port"]: plugs in a USB serial device, the app's
 * use already allowed, whose bytes the com.felhr.usbserial stand-in bridges to host:port (a stand-in
 * terminal, register or scale on this machine). The app finds it by "productId_vendorId" (decimal).
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.google.gson.JsonArray;

import org.robolectric.RuntimeEnvironment;

public class Usb {

    public static void run(Page page, JsonArray args) {
        attach(args.get(0).getAsString(), args.get(1).getAsString());
    }

    public static UsbDevice attach(String key, String hostPort) {
        String[] ids = key.split("_");
        UsbInterface serial = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02 | UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{serial});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + key, Integer.parseInt(ids[1]),
                Integer.parseInt(ids[0]), 0, 0, 0, null, null, "1.0", new UsbConfiguration[]{configuration}, "",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        UsbSerialDevice.bridge(key, hostPort);
        return device;
    }
}
