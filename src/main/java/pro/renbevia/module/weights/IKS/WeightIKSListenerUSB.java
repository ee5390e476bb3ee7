/*
 * Listens to a USB serial scale that sends its readings unprompted and forwards each reading to a
 * web view as a script call. start() runs run() on a worker thread. run() matches the device
 * against the "productId_vendorId" string in weight.connection, opens it at 4800 baud and hands
 * incoming data to an asynchronous read callback. A broadcast receiver, registered in the
 * constructor, acts only on events for that vendor and product pair: it reopens the port after a
 * permission grant and closes it on detach. The worker, the receiver and the restart threads share
 * device, connection and serialPort.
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

public class WeightIKSListenerUSB implements Runnable {
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";

    private Context context;
    private Thread worker;
    private UsbDeviceConnection connection;
    private InitComponents.Weight weight;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private UsbDevice device;
    private UsbSerialDevice serialPort;
    private boolean serialPortConnected;
    private WebViewSender webViewSender;

    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Registers one receiver for the permission, attach and detach actions before any reading
     * starts, so a permission request that setDevice() makes later is answered here.
     */
    public WeightIKSListenerUSB(WebViewSender webViewSender, InitComponents.Weight weight) {
        this.webViewSender = webViewSender;
        this.context = webViewSender.getContext();
        this.weight = weight;

        this.usbManager = (UsbManager) this.context.getSystemService(this.context.USB_SERVICE);
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * If the device lacks permission, setDevice() has requested it and this returns. Reading then
     * starts from the receiver when the grant arrives.
     */
    public void run() {
        setDevice(weight.connection);
        if (device != null && usbManager.hasPermission(device)) {
            connection = usbManager.openDevice(device);
            weightUsb();
        }
    }

    /**
     * Returns right after registering mCallback; later data reaches the callback. The port runs at
     * 4800 baud, 8 data bits, 1 stop bit, no parity and no flow control. If open() fails, no
     * callback is registered and serialPortConnected stays false.
     */
    private void weightUsb() {
        try {
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort.open()) {
                serialPortConnected = true;
                serialPort.setBaudRate(4800);
                serialPort.setDataBits(8);
                serialPort.setStopBits(1);
                serialPort.setParity(0);
                serialPort.setFlowControl(0);
                Log.i("scale", "scale init");
                serialPort.read(mCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses each delivered chunk on its own, with nothing buffered between calls. A reading is
     * seen only when a single chunk is longer than 5 characters and starts with 5 digits.
     */
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {
            try {
                String data = new String(bytes, "UTF-8");
                if (data.length() > 5 && StringUtils.isNumeric(data.substring(0, 5))) {
                    // digits arrive in reverse order: three fractional digits, then two integer digits
                    String fractionDigits = new StringBuilder(data.substring(0, 3)).reverse().toString();
                    String integerDigits = new StringBuilder(data.substring(3, 5)).reverse().toString();
                    Log.i("scale", integerDigits + "." + fractionDigits);
                    // For a chunk starting "05210", the fraction becomes "250" and the integer
                    // "01", so app.main.weight.set('01.250') is sent. The value is passed as a
                    // quoted string, and characters after the fifth are ignored.
                    String weightText = integerDigits + "." + fractionDigits;
                    final String result = "app.main.weight.set('" + weightText + "')";
                    webViewSender.sendResult(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Every case compares the intent's device with getVidPid(). Broadcasts for other devices,
     * including permission grants for them on the same action, are ignored.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        UsbDevice device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                        int[] vidpid = getVidPid();
                        if (device.getVendorId() == vidpid[0] && device.getProductId() == vidpid[1]) {
                            // Closes any port already open before the new thread reopens the
                            // device, so a repeated grant does not leave an earlier port open.
                            destroy();
                            final Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    setDevice(weight.connection);
                                    if (WeightIKSListenerUSB.this.device != null) {
                                        connection = usbManager.openDevice(WeightIKSListenerUSB.this.device);
                                        weightUsb();
                                    }
                                }
                            };
                            Thread thread = new Thread(r);
                            thread.start();
                        }
                    } else {
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    UsbDevice attachedDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    int[] vidpid = getVidPid();
                    if (attachedDevice.getVendorId() == vidpid[0] && attachedDevice.getProductId() == vidpid[1]) {
                        // Matches the device again and requests permission if it is needed. This
                        // branch does not open the port; that happens after the grant.
                        setDevice(weight.connection);
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice detachedDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    int[] vidpid2 = getVidPid();
                    if (detachedDevice.getVendorId() == vidpid2[0] && detachedDevice.getProductId() == vidpid2[1]) {
                        destroy();
                    }
                    break;

            }

        }
    };

    /**
     * Returns true only for a matching device that is already permitted. For a match without
     * permission, it stores the device, requests permission and returns false. With no match,
     * device keeps its previous value.
     */
    private boolean setDevice(String connection) {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (usbDevices.size() > 0) {
            for (final UsbDevice usbDevice : usbDevices.values()) {
                if ((usbDevice.getProductId() + "_" + usbDevice.getVendorId()).equals(connection)) {
                    device = usbDevice;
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
     * Splits weight.connection, stored as "productId_vendorId", into {vendorId, productId}; for
     * example, "100_200" gives {200, 100}. If parsing fails, the error is printed and any entry
     * not yet set stays 0.
     */
    private int[] getVidPid() {
        int[] pid = new int[2];
        try {
            String[] split = weight.connection.split("_");
            pid[1] = Integer.parseInt(split[0]);
            pid[0] = Integer.parseInt(split[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pid;
    }

    /**
     * Clears running and closes the port if it was opened. The receiver calls this on detach and
     * before reopening after a grant.
     */
    private void destroy() {
        running.set(false);
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }

    /**
     * Each call starts a new worker thread running run().
     */
    public void start() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Gives outside callers the same shutdown as destroy(). The receiver stays registered, so
     * later attach and permission events are still handled.
     */
    public void stop() {
        running.set(false);
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }
}
