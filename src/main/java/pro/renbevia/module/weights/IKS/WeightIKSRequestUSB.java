/*
 * Reads weights from a USB serial scale and pushes each one to a web view as a JavaScript call.
 * The scale is found by matching weight.connection, a "productId_vendorId" string, against the
 * attached USB devices. If permission is missing, a request is fired, and the broadcast receiver
 * reopens the device once the grant arrives. An opened port is set to 4800 baud 8-O-1, and a
 * five-byte request is written every 200 ms on the calling thread while running is true; replies
 * arrive on the read callback. The constructor registers the receiver, start() runs this class on
 * a new thread, and stop() unregisters the receiver and ends polling.
 */
package pro.renbevia.module.weights.IKS;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.lang.StringUtils;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;

public class WeightIKSRequestUSB implements Runnable {
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";
    /**
     * Shared by the polling loop and by destroy()/stop(), which run on other threads; being
     * atomic, a clear from those threads is seen by the loop.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private WebViewSender webViewSender;
    private Context context;
    private InitComponents.Weight weight;
    /**
     * True only after open() succeeded; it guards the close calls so a port that was never opened
     * is not closed.
     */
    private boolean serialPortConnected;
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;
    private PendingIntent permissionIntent;

    private Thread worker;
    private byte[] byteBuffer;
    private boolean receiverRegistered;

    public WeightIKSRequestUSB(WebViewSender webViewSender, InitComponents.Weight weight) {
        this.webViewSender = webViewSender;
        this.context = this.webViewSender.getContext();
        this.weight = weight;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Fires ACTION_USB_PERMISSION, which usbReceiver handles; setDevice hands it to
        // requestPermission.
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

        this.context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        this.receiverRegistered = true;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void run() {
        // setDevice stores a matching device even when it only requested permission, so
        // hasPermission is checked again here; without it the run ends and the grant broadcast
        // takes over.
        setDevice(this.weight.connection);

        if (device != null && usbManager.hasPermission(device)) {
            connection = usbManager.openDevice(device);
            // Blocks this worker thread in the polling loop until running is cleared.
            weightUsb();
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int[] vidPid;
            // Each case compares the broadcast's device with getVidPid(), so events for other USB
            // devices are ignored.
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    if (granted) {
                        UsbDevice deviceTmp = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                        vidPid = getVidPid();
                        if (deviceTmp.getVendorId() == vidPid[0] && deviceTmp.getProductId() == vidPid[1]) {
                            // Stops any current loop and closes its port before reopening;
                            // weightUsb sets running back to true before its own loop.
                            destroy();

                            // onReceive runs on the main thread, and weightUsb blocks in its
                            // polling loop, so the reopen runs on a new thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    setDevice(weight.connection);

                                    if (device != null) {
                                        connection = usbManager.openDevice(device);
                                        weightUsb();
                                    }

                                }
                            }).start();

                        }
                    } else {
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    UsbDevice deviceTmpR = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    vidPid = getVidPid();
                    if (deviceTmpR.getVendorId() == vidPid[0] && deviceTmpR.getProductId() == vidPid[1]) {
                        // Only re-resolves the device, which requests permission if it is missing;
                        // the port is opened later by the grant broadcast, not here.
                        setDevice(weight.connection);
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice deviceTmpA = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);

                    if (deviceTmpA.getVendorId() == getVidPid()[0] && deviceTmpA.getProductId() == getVidPid()[1]) {
                        // The receiver stays registered, so a later grant can reconnect.
                        destroy();
                    }
                    break;
            }
        }
    };

    /**
     * Wraps the device and connection as a serial port, configures it and then polls until running
     * is false. If the port cannot be created or opened, the connection is closed. Exceptions,
     * including an interrupted sleep, are printed and end the method.
     */
    private void weightUsb() {
        try {

            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);


            if (serialPort != null && serialPort.open()) {
                serialPortConnected = true;

                // 4800 baud, 8 data bits, 1 stop bit, odd parity, no flow control.
                serialPort.setBaudRate(4800);
                serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialPort.setParity(UsbSerialInterface.PARITY_ODD);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

                Log.i("scale", "scale init");
                serialPort.read(mCallback);

                // Request the weight every 200 ms until stopped
                byte[] WriteBuffer = {0, 0, 0, 0, 3};
                // Reset to true so that a destroy() before this call does not end the new loop at
                // once.
                running.set(true);
                while (running.get()) {
                    serialPort.write(WriteBuffer);
                    Thread.sleep(200);
                }

            } else {
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each all-digit reply into a decimal string. The first three characters, reversed, form
     * the fraction, and characters 3 and 4, reversed, form the integer part: "12345" gives c =
     * "321", c2 = "54", so "54.321". A numeric reply shorter than five characters throws in
     * substring, and the exception is caught.
     */
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {

        @Override
        public void onReceivedData(byte[] data) {
            try {
                String dataUtf8 = new String(data, "UTF-8");

                if (StringUtils.isNumeric(dataUtf8)) {
                    String c = new StringBuilder(dataUtf8.substring(0, 3)).reverse().toString();
                    String c2 = new StringBuilder(dataUtf8.substring(3, 5)).reverse().toString();
                    Log.i("scale", c2 + "." + c);
                    String str = c2 + "." + c;

                    // Sends e.g. app.main.weight.set('54.321') to the page.
                    webViewSender.sendResult("app.main.weight.set('" + str + "')");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Scans the attached devices for one whose "productId_vendorId" equals en, and stores the
     * match in device even without permission. It returns true only for a match that already has
     * permission. With no match, it returns false and leaves device unchanged.
     */
    private boolean setDevice(String en) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.size() > 0) {
            for (UsbDevice x : deviceList.values()) {
                if ((x.getProductId() + "_" + x.getVendorId()).equals(en)) {
                    this.device = x;
                    if (!usbManager.hasPermission(x)) {
                        usbManager.requestPermission(x, permissionIntent);
                        return false;
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns {vendorId, productId}, the reverse of the string's order: "200_100" gives {100,
     * 200}. On a malformed string the exception is printed and unparsed entries stay 0.
     */
    private int[] getVidPid() {
        int[] vidPid = new int[2];
        try {
            String[] patts = this.weight.connection.split("_");
            vidPid[1] = Integer.parseInt(patts[0]);
            vidPid[0] = Integer.parseInt(patts[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vidPid;
    }

    /**
     * Clears running to end the loop and closes the port if it was opened; the connection and
     * receiver are left as they are.
     */
    private void destroy() {
        running.set(false);
        if (serialPortConnected) {
            serialPort.close();
            this.serialPortConnected = false;
        }
    }

    /**
     * The constructor already registered the receiver, so it is re-registered only after stop().
     * Each call starts a new worker thread.
     */
    public void start() {
        if (!receiverRegistered) {
            this.context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            this.receiverRegistered = true;
        }
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * The guard keeps unregisterReceiver from being called twice, which Android rejects with
     * IllegalArgumentException.
     */
    public void stop() {
        if (receiverRegistered) {
            this.context.unregisterReceiver(usbReceiver);
            this.receiverRegistered = false;
        }
        this.running.set(false);
        if (serialPortConnected) {
            serialPort.close();
            this.serialPortConnected = false;
        }
    }

}
