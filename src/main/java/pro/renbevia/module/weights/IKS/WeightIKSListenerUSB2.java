/*
 * Listens to a USB serial scale, forwards each reading to a web view as a script call, and
 * reconnects as the device comes and goes. run() starts a thread that calls connect() when the
 * scale is not connected. connect() closes any old port, matches the device from the
 * "productId_vendorId" string in weight.connection, opens it at 4800 baud and registers an
 * asynchronous read callback. A broadcast receiver, registered in the constructor, calls connect()
 * on attach or permission grant and destroy() on detach, only for that vendor and product.
 * connect() and destroy() are synchronized on the instance, and disconnect() sets isExit so that
 * later connects do nothing.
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
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.HashMap;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.utils.Utils;

public class WeightIKSListenerUSB2 {
    static Logger log = LoggerFactory.getLogger(WeightIKSListenerUSB2.class);
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";

    private Context context;
    private UsbDeviceConnection connection;
    private InitComponents.Weight weight;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private UsbDevice device;
    private UsbSerialDevice serialPort;
    private boolean serialPortConnected;
    private WebViewSender webViewSender;

    /**
     * Volatile because run() and disconnect() write it on the caller's thread, while connect()
     * reads it on worker and receiver threads.
     */
    private volatile boolean isExit = false;

    /**
     * Only registers the receiver. No device is opened until run() is called or a matching attach
     * or permission broadcast arrives.
     */
    public WeightIKSListenerUSB2(WebViewSender webViewSender, InitComponents.Weight weight) {
        this.webViewSender = webViewSender;
        this.context = webViewSender.getContext();
        this.weight = weight;

        this.usbManager = (UsbManager) this.context.getSystemService(this.context.USB_SERVICE);
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        log.debug("WeightIKSListenerUSB2: constructor");
        context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));


    }

    /**
     * Clears isExit so the instance can reconnect after disconnect(). destroy() does not null the
     * fields, so after a close it is serialPortConnected being false that triggers the reconnect.
     */
    public void run() {
        isExit = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (device == null || connection == null || serialPort == null || !serialPortConnected) {
                    connect();
                }
            }
        }).start();
    }

    /**
     * Synchronized with destroy(), so a detach cannot close the port while it is being opened, and
     * two callers cannot open it at once. Unless isExit is set, it first closes the previous port
     * and connection, so each instance keeps at most one open. When setDevice() finds the device
     * without permission, it requests permission and returns false; the later grant broadcast
     * calls connect() again.
     */
    private synchronized void connect() {
        log.debug("connect()");
        if (isExit) {
            return;
        }
        try {
            destroy();
            if (setDevice()) {
                if (device != null) {
                    log.debug("connected device != null");
                    connection = usbManager.openDevice(device);

                    serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
                    if (serialPort.open()) {
                        log.debug("serialPort.open()");
                        serialPortConnected = true;
                        serialPort.setBaudRate(4800);
                        serialPort.setDataBits(8);
                        serialPort.setStopBits(1);
                        serialPort.setParity(0);
                        serialPort.setFlowControl(0);
                        // read() registers mCallback; its int result is only logged, and later
                        // data arrives in the callback.
                        int i = serialPort.read(mCallback);
                        log.debug( i+"  serialPort.read(mCallback);");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private byte[] buff = null;

    /**
     * Each delivered chunk is handled alone, with no buffering, so a reading is used only if it
     * arrives whole in one callback.
     */
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] _buff) {
            try {
                log.info(Utils.bytesToHex(_buff));
                // Decoded with the platform default charset.
                String s = new String(_buff);
                // only complete 18-character numeric frames are accepted
                if (s.length() != 18) return;
                if (StringUtils.isNumeric(s)){
                    // For "05210" followed by 13 more digits, the fraction is "250" and the
                    // integer is "01", so app.main.weight.set('01.250') is sent. Characters after
                    // the fifth are not used.
                    String fractionDigits = new StringBuilder(s.substring(0, 3)).reverse().toString();
                    String integerDigits = new StringBuilder(s.substring(3, 5)).reverse().toString();
                    String product_weight = integerDigits + "." + fractionDigits;
                    final String result = "app.main.weight.set('" + product_weight + "')";
                    webViewSender.sendResult(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * All three cases filter by the vendor and product from getVidPid(). A receiver registered
     * without a handler runs on the main thread, so the attach case runs connect() there, while
     * the permission case moves connect() to a new thread.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            log.debug("usbReceiver");
            switch (intent.getAction()) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                    log.debug("start device ATTACHED");
                    UsbDevice _device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    int[] vidpid = getVidPid();
                    if (_device.getVendorId() == vidpid[0] && _device.getProductId() == vidpid[1]) {
                        log.debug("ATTACHED");
                        connect();
                    }
                    break;
                }
                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                    UsbDevice _device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    int[] vidpid = getVidPid();
                    if (_device.getVendorId() == vidpid[0] && _device.getProductId() == vidpid[1]) {
                        log.debug("DETACHED");
                        destroy();
                    }
                    break;
                }
                case ACTION_USB_PERMISSION: {
                    log.debug("PERMISSION");
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        UsbDevice _device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                        int[] vidpid = getVidPid();

                        if (_device.getVendorId() == vidpid[0] && _device.getProductId() == vidpid[1]) {
                            final Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    connect();
                                }
                            };
                            Thread thread = new Thread(r);
                            thread.start();
                        }
                    } else {
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }

        }
    };

    /**
     * Reads the key from weight.connection and stores a matching device, requesting permission if
     * it lacks it. Returns true only for a permitted match; with no match, device keeps its
     * previous value.
     */
    private boolean setDevice() {
        String connection = weight.connection;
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
     * Returns {vendorId, productId}; for example, "100_200" gives {200, 100}. Entries that fail to
     * parse stay 0, and the error is printed.
     */
    private int[] getVidPid() {
        int[] pid = new int[2];
        try {
            // connection is "productId_vendorId"
            String[] split = weight.connection.split("_");
            pid[1] = Integer.parseInt(split[0]);
            pid[0] = Integer.parseInt(split[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pid;
    }

    /**
     * Closes the serial port, then the connection, and catches any failure so serialPortConnected
     * is still cleared. The fields are not nulled; connect() overwrites them on the next open.
     */
    private synchronized void destroy() {
        try {
            if (serialPort != null) serialPort.close();
            if (connection != null) connection.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
        serialPortConnected = false;
    }


    /**
     * Closes the port and connection. The receivers stay registered, but connect() does nothing
     * once disconnect() has run.
     */
    public void disconnect() {
        // Set before destroy(), so a connect() waiting on the lock sees it once it gets in and
        // returns without reopening.
        isExit=true;
        destroy();

    }
}
