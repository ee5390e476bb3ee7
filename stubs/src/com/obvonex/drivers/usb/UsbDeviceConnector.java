/*
 * Stand-in for the Atol 9 driver's USB device finder (com.obvonex.drivers.usb): not served by any
 * registry. Finds the attached device with the given vendor and product id through UsbManager and opens
 * it when the app holds the permission; otherwise getConnection gives null.
 */
package com.obvonex.drivers.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class UsbDeviceConnector {

    private UsbDevice device;

    public UsbDeviceConnection getConnection(Context context, int vendorId, int productId) {
        device = null;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) return null;
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getVendorId() == vendorId && d.getProductId() == productId) {
                device = d;
                return manager.hasPermission(d) ? manager.openDevice(d) : null;
            }
        }
        return null;
    }

    public UsbDevice getDevice() {
        return device;
    }
}
