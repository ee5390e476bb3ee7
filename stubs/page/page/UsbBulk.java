/*
 * Host action ["@usbBulk", "productId_vendorId"]: plugs in a raw USB device (no serial driver) with
 * one interface whose endpoints are bulk OUT and bulk IN, the app's use already allowed. The app
 * finds it by "productId_vendorId" (decimal), as its settings name devices.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import com.google.gson.JsonArray;

import org.robolectric.RuntimeEnvironment;

public class UsbBulk {

    public static void run(Page page, JsonArray args) {
        attach(args.get(0).getAsString());
    }

    public static UsbDevice attach(String key) {
        String[] ids = key.split("_");
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02 | UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + key, Integer.parseInt(ids[1]),
                Integer.parseInt(ids[0]), 0, 0, 0, null, null, "1.0", new UsbConfiguration[]{configuration}, "",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
