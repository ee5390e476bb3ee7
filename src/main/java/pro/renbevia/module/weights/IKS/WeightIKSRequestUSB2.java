/*
 * Reads weights from a USB serial scale and sends each one to a web view, but here it is started
 * through run() and stopped through disconnect(). connect() closes any previous port and
 * connection and finds the device by weight.connection. It then opens the device at 4800 baud
 * 8-N-1 and writes a request every 200 ms while serialPortConnected stays true. The broadcast
 * receiver calls connect() on a new thread after a permission grant or a matching attach, and
 * destroy() on detach. disconnect() sets isExit, so later connect() calls return at once until
 * run() clears it.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.utils.Utils;

public class WeightIKSRequestUSB2 {
    static Logger log = LoggerFactory.getLogger(WeightIKSRequestUSB2.class);
    private static final String TAG = "WeightIKSRequestUSB2";
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";
    private WebViewSender webViewSender;
    /**
     * Written by disconnect() and run(), and read by connect() on worker threads; volatile makes
     * the change visible across them.
     */
    private volatile boolean isExit = false;
    private Context context;
    private InitComponents.Weight weight;
    /**
     * Also the polling loop's condition, so destroy() clearing it ends the loop.
     */
    private boolean serialPortConnected;
    private UsbManager usbManager;
    private UsbDevice device;

    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;
    private PendingIntent permissionIntent;

    public WeightIKSRequestUSB2(WebViewSender webViewSender, InitComponents.Weight weight) {
        this.webViewSender = webViewSender;
        this.context = this.webViewSender.getContext();
        this.weight = weight;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

        this.context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

    }

    public void run() {
        isExit = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skips reconnecting when a connected port already exists; the check runs on the
                // new thread.
                if (device == null || connection == null || serialPort == null || !serialPortConnected) {
                    connect();
                }
            }
        }).start();
    }

    private void connect() {
        log.debug("connect()");
        if (isExit) {
            return;
        }
        try {
            // Closes the port and connection from an earlier attempt and clears
            // serialPortConnected, which also stops a loop still running on another thread.
            destroy();

            // setDevice is false when no device matches or permission is missing; in the latter
            // case the grant broadcast calls connect() again.
            if (setDevice() && device != null) {
                connection = usbManager.openDevice(device);

                serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);

                if (serialPort.open()) {
                    serialPortConnected = true;
                    serialPort.setBaudRate(4800);
                    serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    // 8 data bits, 1 stop bit, no parity, no flow control.
                    serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                    serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    serialPort.read(mCallback);

                    // Request the weight every 200 ms until disconnected
                    byte[] data = {0, 0, 0, 0, 3};
                    // Runs until destroy() clears the flag through a detach, disconnect() or
                    // another connect() call.
                    while (serialPortConnected) {
                        serialPort.write(data);
                        Utils.sleep(200);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int[] vidPid;
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    log.debug("PERMISSION");
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    if (granted) {
                        UsbDevice deviceTmp = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                        vidPid = getVidPid();
                        // A grant for a matching device starts connect() on its own thread, since
                        // connect() blocks in its loop.
                        if (deviceTmp.getVendorId() == vidPid[0] && deviceTmp.getProductId() == vidPid[1]) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    connect();

                                }
                            }).start();
                        }
                    } else {
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    log.debug("ACTION_USB_DEVICE_ATTACHED");
                    UsbDevice deviceTmpR = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    vidPid = getVidPid();
                    if (deviceTmpR.getVendorId() == vidPid[0] && deviceTmpR.getProductId() == vidPid[1]) {
                        log.debug("ATTACHED");
                        // connect() polls in a loop, so keep it off the main thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                connect();
                            }
                        }).start();
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice deviceTmpA = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    vidPid = getVidPid();
                    // On detach only the port and connection are closed; isExit stays false, so a
                    // later attach can reconnect.
                    if (deviceTmpA.getVendorId() == vidPid[0] && deviceTmpA.getProductId() == vidPid[1]) {
                        log.debug("DETACHED");
                        destroy();
                    }
                    break;
            }
        }
    };

    private byte[] buff = null;

    /**
     * Accepts only 18-character all-digit replies. For "123450000000000000", c = "321" and c2 =
     * "54", so "54.321" is sent.
     */
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            try {
                log.info(Utils.bytesToHex(data));
                String str = new String(data);

                if (str.length() != 18) {
                    return;
                }

                if (StringUtils.isNumeric(str)) {
                    String c = new StringBuilder(str.substring(0, 3)).reverse().toString();
                    String c2 = new StringBuilder(str.substring(3, 5)).reverse().toString();
                    String str1 = c2 + "." + c;

                    webViewSender.sendResult("app.main.weight.set('" + str1 + "')");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Finds an optional minus sign, digits, a '.' or ',' and digits followed by any two
     * characters, then drops those two. For "w 12.345kg" the match "12.345kg" becomes "12.345".
     */
    private void sendWeight(String str1) {
        Pattern p = Pattern.compile("[-]?[0-9]+([.,][0-9]+)..");
        Matcher m = p.matcher(str1);

        if (m.find()) {
            str1 = m.group();
            str1 = str1.substring(0, str1.length() - 2);
            webViewSender.sendResult("app.main.weight.set('" + str1 + "')");
        }

    }

    /**
     * Same lookup as the parameterised version, reading the key from weight.connection. It returns
     * true only when a match already has permission.
     */
    private boolean setDevice() {
        String en = this.weight.connection;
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
     * Returns {vendorId, productId} from the "productId_vendorId" string; unparsed entries stay 0.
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
     * Close errors are printed, and serialPortConnected is cleared even when a close throws.
     */
    private void destroy() {
        try {
            if (serialPort != null) {
                serialPort.close();
            }

            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.serialPortConnected = false;
    }

    /**
     * isExit is set before closing, so a connect() already started by the receiver returns at its
     * first check.
     */
    public void disconnect() {
        isExit = true;
        destroy();
    }
}
