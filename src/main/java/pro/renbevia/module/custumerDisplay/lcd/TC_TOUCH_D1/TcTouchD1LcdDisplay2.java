/*
 * A second driver for the same display that talks to the USB device directly through UsbManager. A
 * broadcast receiver, registered in the constructor and again in start if stop removed it, reacts
 * to permission results, attach and detach events. start runs a worker thread that finds the
 * device and, if permission is already granted, opens it and sends an init sequence. When
 * permission is missing, setDevice requests it, and the permission broadcast then repeats the
 * open-and-init path on a new thread.
 */
package pro.renbevia.module.custumerDisplay.lcd.TC_TOUCH_D1;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import me.drakeet.support.toast.ToastCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.model.requestDataObjects.customerDisplay.lcd.LcdDisplay;
import pro.renbevia.module.custumerDisplay.lcd.LcdDisplayImpl;

public class TcTouchD1LcdDisplay2 implements Runnable, LcdDisplayImpl {

    Logger log = LoggerFactory.getLogger(TcTouchD1LcdDisplay2.class);

    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";

    private static final String TAG = "TcTouchD1LcdDisplay2";
    private final AtomicBoolean running = new AtomicBoolean(true);
    private Thread worker;

    public static final byte[] INIT = {0x1b, 0x40};
    public static final byte[] RU = {0x1B, 0x52};
    private Context context;

    private UsbSerialDevice serialPort;
    private boolean serialPortConnected;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private boolean receiverRegistered;

    LcdDisplay lcdDisplay;

    /**
     * Handles three things: a permission grant reconnects and re-initialises, an attach looks up
     * the device again (which may request permission), and a detach closes the serial port.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {//user granted permission for this usb device
                        // The serial port is closed before reconnecting, so an earlier connection
                        // does not stay open alongside the new one.
                        destroy();
                        // onReceive runs on the main thread, so the device lookup and the blocking
                        // bulk transfers in init run on a separate thread.
                        Thread mThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                setDevice(lcdDisplay.deviceConn);
                                if (device == null) return; // device not found

                                connection = usbManager.openDevice(device);
                                init();
                            }
                        });
                        mThread.start();
                    } else {//user denied permission for this usb device
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, ToastCompat.LENGTH_SHORT).show();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    setDevice(lcdDisplay.deviceConn);
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    destroy();
                    break;
            }
        }
    };

    public TcTouchD1LcdDisplay2(Activity activity, LcdDisplay lcdDisplay) {

        this.context = activity;
        this.lcdDisplay = lcdDisplay;

        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        //Broadcast Receiver to automatically start and stop the Serial connection.
        this.context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // This flag makes start skip registering again unless stop has unregistered the receiver
        // in the meantime.
        receiverRegistered = true;


        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    }

    @Override
    public void start() {
        if (!receiverRegistered) {
            this.context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            receiverRegistered = true;
        }
        worker = new Thread(this);
        worker.start();
    }


    @Override
    public void run() {
        // If the device is present but has no permission, setDevice has just requested it and
        // nothing more happens here. The permission broadcast then carries on with the open and
        // init.
        setDevice(lcdDisplay.deviceConn);
        if (device != null && usbManager.hasPermission(device)) {
            connection = usbManager.openDevice(device);
            init();
        }
    }

    /**
     * Uses interface 0 and its endpoint 0, and claims the interface with force set to true. It
     * then sends three five-byte commands, a two-byte command and INIT, each with a one-second
     * timeout, and closes the connection. Its callers open the connection just before calling it.
     * Any exception is only printed, so failures never reach the caller.
     */
    private void init() {

        try {

            if (device != null && usbManager.hasPermission(device)) {
                UsbInterface usbInterface = device.getInterface(0);
                if (connection == null) connection = usbManager.openDevice(device);
                if (usbInterface.getEndpointCount() > 0) {
                    UsbEndpoint usbEndpoint = usbInterface.getEndpoint(0);

                    if (connection != null) {

                        connection.claimInterface(usbInterface, true);

                        byte[] optionsCmd = new byte[]{(byte) 0x02, (byte) 0x05, (byte) 0x42, (byte) 0x30, (byte) 0x03};
                        connection.bulkTransfer(usbEndpoint, optionsCmd, optionsCmd.length, 1000);

                        byte[] optionsCmd1 = new byte[]{(byte) 0x02, (byte) 0x05, (byte) 0x43, (byte) 0x31, (byte) 0x03};
                        connection.bulkTransfer(usbEndpoint, optionsCmd1, optionsCmd1.length, 1000);

                        byte[] tmp2 = new byte[]{(byte) 0x02, (byte) 0x05, (byte) 0x46, (byte) 0x3a, (byte) 0x03};
                        connection.bulkTransfer(usbEndpoint, tmp2, tmp2.length, 1000);

                        byte[] tmp1 = {31, (byte) 0x01};
                        connection.bulkTransfer(usbEndpoint, tmp1, tmp1.length, 1000);

                        connection.bulkTransfer(usbEndpoint, INIT, INIT.length, 1000);

                        connection.close();
                    } else {
                        log.error("Cannot open device");
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Both methods have empty bodies, so this driver writes nothing for JSON or two-line output.
     */
    public void sendJson(String params) {
    }

    public void send(String line1, String line2) {
    }

    /**
     * A device matches when "productId_vendorId" in decimal equals deviceConn; for example,
     * product 4660 and vendor 1155 give "4660_1155". The method returns true only for a match that
     * already has permission. For a match without permission it requests permission and returns
     * false. The device field is not reset when nothing matches.
     */
    private boolean setDevice(String deviceConn) {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (usbDevices.size() > 0)
            for (UsbDevice device : usbDevices.values()) {
                if ((device.getProductId() + "_" + device.getVendorId()).equals(deviceConn)) {
                    this.device = device;
                    boolean b = usbManager.hasPermission(device);
                    if (b) {
                        return true;
                    } else {
                        usbManager.requestPermission(device, permissionIntent);
                        return false;
                    }

                }
            }
        return false;
    }

    /**
     * Closes the serial port only if it is marked connected. Unlike stop, it leaves the receiver
     * registered, so attach and permission events still arrive.
     */
    private void destroy() {
        running.set(false);
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }

    /**
     * dataOut is ignored. Nothing is written unless the serial port is marked connected; if it is,
     * INIT and then a single fixed byte are written.
     */
    @Override
    public void send(String dataOut) {
        log.debug("send");
        if (!serialPortConnected) return;
        serialPort.write(INIT);
        byte[] tmp = {(byte) 0x0C};
        serialPort.write(tmp);
    }

    /**
     * Also unregisters the receiver and clears the flag, so a later start registers it again.
     */
    @Override
    public void stop() {
        running.set(false);
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
    }


}
