/*
 * Finds a USB device whose product and vendor ids match a configured key, gets permission for it
 * and opens it as a serial port with the felhr usbserial library. start registers a broadcast
 * receiver and looks up the device on a worker thread. If permission is missing it is requested,
 * and the grant broadcast reopens the port on another thread. Attach and detach broadcasts reopen
 * or close the port, and stop unregisters the receiver and closes the port. serialPortConnected is
 * the shared flag that decides whether a close is needed.
 */
package pro.renbevia.module.custumerDisplay.led.universal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import me.drakeet.support.toast.ToastCompat;

import pro.renbevia.R;

public class LedCustomerDisplay implements Runnable {
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;
    private UsbDevice device;
    private boolean serialPortConnected;
    private UsbManager usbManager;
    private Thread worker;
    private Activity activity;
    private PendingIntent permissionIntent;
    /**
     * Compared with "productId_vendorId" in decimal; for example, product 100 and vendor 200 give
     * "100_200".
     */
    private String deviceConn;
    private boolean receiverRegistered;
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";
    private final AtomicBoolean running = new AtomicBoolean(true);

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    // Any open port is closed first; then the lookup and open run on a new thread
                    // instead of the thread that delivers broadcasts.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        destroy();
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                // The result is not needed here: setDevice stores device on a
                                // match, and permission has just been granted.
                                setDevice(deviceConn);
                                if (null != device) {
                                    connection = usbManager.openDevice(device);
                                    weightUsb();
                                }
                            }
                        });
                        t.start(); // spawn thread
                    } else {
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Attach opens the port at once when permission is held, else requests it and the
                // port opens once the grant broadcast arrives.
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    if (!serialPortConnected) new Thread(LedCustomerDisplay.this).start();
                    break;
                // Only closes the port; the receiver stays registered so a later attach can reopen
                // it.
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    destroy();
                    break;
            }
        }
    };

    /**
     * Opens only when permission is already held; otherwise setDevice has requested it, and the
     * grant broadcast finishes the open.
     */
    @Override
    public void run() {
        setDevice(deviceConn);
        if (null != device && usbManager.hasPermission(device)) {
            connection = usbManager.openDevice(device);
            weightUsb();
        }
    }

    /**
     * Registers the receiver for all three actions, so a following start sees receiverRegistered
     * and does not register again.
     */
    public LedCustomerDisplay(Activity act, String deviceConn) {
        activity = act;
        this.deviceConn = deviceConn;
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
        act.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        act.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        act.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        receiverRegistered = true;
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    private void weightUsb() {
        try {
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            // If no serial device is produced or it will not open, the raw connection is closed
            // rather than left open.
            if (serialPort != null && serialPort.open()) {
                serialPortConnected = true;
                // Sets 2400 baud, 8 data bits, 1 stop bit, no parity and no flow control.
                serialPort.setBaudRate(2400);
                serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
            } else if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The connection is closed only while the port is not marked open; after a failure in
            // the setters, the open port keeps it.
            if (!serialPortConnected && connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Returns true only when a device matches and permission is held, and the first match wins. On
     * a match without permission, it stores device, requests permission and returns false. With no
     * match, device keeps its previous value.
     */
    private boolean setDevice(String deviceConn) {
        HashMap<String, UsbDevice> list = usbManager.getDeviceList();
        if (list.size() > 0) {
            for (UsbDevice uDevice : list.values()) {
                String idDevice = uDevice.getProductId() + "_" + uDevice.getVendorId();
                if (idDevice.equals(deviceConn)) {
                    device = uDevice;
                    if (!usbManager.hasPermission(device)) {
                        usbManager.requestPermission(device, permissionIntent);
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registers again only after stop has unregistered, then runs the lookup and open on a worker
     * thread.
     */
    public void start() {
        if (!receiverRegistered) {
            activity.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            receiverRegistered = true;
        }
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Closes the port but keeps the receiver; it is used on detach and before reopening after a
     * grant.
     */
    private void destroy() {
        running.set(false);
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }

    public void stop() {
        running.set(false);
        if (receiverRegistered) {
            // One unregister removes the receiver from all three filters it was registered with.
            activity.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }
}
