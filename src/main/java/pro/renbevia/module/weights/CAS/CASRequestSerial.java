/*
 * Keeps a USB serial scale connected and forwards each weight it reports to the web view. A
 * watchdog thread started by run() calls connect() every two seconds while the port is down. The
 * broadcast receiver also starts connect() on a new thread when the matching device is attached or
 * permission is granted, and calls destroy() when it is detached. connect() opens the port at 9600
 * baud, 8 data bits, no parity, 1 stop bit, then polls the scale by writing byte 5 and then byte
 * 17 every 200 ms until destroy() clears serialPortConnected. The read callback reassembles
 * replies into frames, sendWeight() extracts the number, and disconnect() stops everything for
 * good by setting isExit.
 */
package pro.renbevia.module.weights.CAS;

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
import com.google.common.primitives.Bytes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.utils.Utils;

public class CASRequestSerial {

    private static final Logger log = LoggerFactory.getLogger(CASRequestSerial.class);

    private UsbSerialDevice serialPort;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";
    private Context context;
    private WebViewSender webViewSender;
    private InitComponents.Weight weight;
    /**
     * isExit is set only by disconnect() and stops both the watchdog loop and any later connect().
     * serialPortConnected is the open-port flag the watchdog checks and also the condition that
     * keeps connect() polling. Both are volatile because different threads write and read them.
     */
    private volatile boolean isExit = false, serialPortConnected;


    /**
     * One receiver handles permission results, attach and detach. Each branch acts only when the
     * device's vendor and product IDs match the pair parsed from weight.connection.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            UsbDevice current;
            int[] vidPid;
            switch (arg1.getAction()) {
                case ACTION_USB_PERMISSION:
                    log.debug("PERMISSION");
                    boolean grantedPermission = arg1.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (grantedPermission) {
                        current = (UsbDevice) arg1.getExtras().get(UsbManager.EXTRA_DEVICE);
                        vidPid = getVidPid();
                        if (current.getVendorId() == vidPid[0] && current.getProductId() == vidPid[1]) {
                            // connect() blocks in its polling loop, so it runs on its own thread
                            // rather than on the receiver's callback thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    connect();
                                }
                            }).start();
                        }
                    } else {
                        ToastCompat.makeText(arg0, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    current = (UsbDevice) arg1.getExtras().get(UsbManager.EXTRA_DEVICE);
                    vidPid = getVidPid();
                    if (current.getVendorId() == vidPid[0] && current.getProductId() == vidPid[1]) {
                        log.debug("ATTACHED");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                connect();
                            }
                        }).start();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    current = (UsbDevice) arg1.getExtras().get(UsbManager.EXTRA_DEVICE);
                    vidPid = getVidPid();
                    if(current.getVendorId() == vidPid[0] && current.getProductId() == vidPid[1]) {
                        log.debug("DETACHED");
                        // Clearing serialPortConnected ends the polling loop of a running
                        // connect(), and the watchdog reconnects once the device returns.
                        destroy();
                    }
                    break;
            }
        }
    };


    public CASRequestSerial(WebViewSender webViewSender, InitComponents.Weight weight) {
        this.webViewSender = webViewSender;
        this.context = webViewSender.getContext();
        this.weight = weight;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The grant comes back as an ACTION_USB_PERMISSION broadcast to usbReceiver, not as a
        // return value of requestPermission.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /**
     * connect() returns only after the port drops or fails to open, so each later check follows a
     * disconnect and then waits two seconds.
     */
    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isExit){
                    if((device == null || connection == null || serialPort == null || !serialPortConnected))
                        connect();
                    Utils.sleep(2000);
                }
            }
        }).start();
    }

    /**
     * The method is synchronized and holds the lock for the whole polling loop, so other callers
     * wait until destroy() clears the flag. destroy() first releases any earlier port and
     * connection. If setDevice() returns false (no matching device, or permission only just
     * requested), nothing is opened.
     */
    private synchronized void connect() {
        log.debug("connect()");
        if (isExit) return;
        try {
            destroy();
            if(setDevice() && (device != null)) {
                connection = usbManager.openDevice(device);
                serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
                if (serialPort.open()) {
                    serialPortConnected = true;
                    serialPort.setBaudRate(9600);
                    serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                    serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    // Replies arrive asynchronously on mCallback; this thread only writes the two
                    // request bytes.
                    serialPort.read(mCallback);
                    byte[] MSGA = {5},
                            MSGB = {17};
                    while (serialPortConnected){
                        serialPort.write(MSGA);
                        Utils.sleep(200);
                        serialPort.write(MSGB);
                        Utils.sleep(200);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Holds the bytes of a reply that arrived in pieces; only the read callback touches it.
     */
    private byte[] buff = null;
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {
            try {
                if(bytes != null && bytes.length > 0){
                    String data = new String(bytes);
                    // A chunk of at least 15 bytes whose byte at index 14 is 0x04 counts as a
                    // whole frame and is sent without touching buff.
                    if(bytes.length >= 15 && (bytes[14] == 0x04)) { // если полностью пришло в один пакет
                        sendWeight(data);
                    } else {
                        // A buffer longer than 30 bytes is dropped, so it cannot grow without
                        // limit.
                        if(buff != null && buff.length > 30) buff = null;
                        if(buff != null) {
                            // Once the buffer reaches 15 bytes it is sent, and the new chunk starts the next one.
                            if(buff.length >= 15){
                                data = new String(buff);
                                sendWeight(data);
                                buff = Arrays.copyOf(bytes, bytes.length);
                            } else {
                                // Example: chunks of 8 and 8 bytes give buff lengths of 8 and then
                                // 16, and a third chunk sends those 16 bytes and becomes the new
                                // buff. A buffered frame is sent only when a later chunk arrives.
                                buff = Bytes.concat(buff, Arrays.copyOf(bytes, bytes.length));
                            }
                        } else {
                            buff = Arrays.copyOf(bytes, bytes.length);
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    private void sendWeight(String data) {
        // Matches an optional minus, digits, a required dot or comma decimal part, and the next
        // two characters, which are then cut off. Example: "1.250kg" matches whole and '1.250' is
        // sent. A reading without a decimal part sends nothing, and only the first match is used.
        Matcher matcher = Pattern.compile("[-]?[0-9]+([.,][0-9]+)..").matcher(data);
        if (matcher.find()) {
            String weight = matcher.group();
            // The value is passed as a quoted string, so a comma separator is kept as received.
            webViewSender.sendResult("app.main.weight.set('" + weight.substring(0, weight.length() - 2) + "')");
        }
    }

    /**
     * weight.connection is read as "productId_vendorId" in decimal, and the first attached device
     * with that pair is chosen. device is stored even without permission; in that case the request
     * is made and false is returned, and the later grant restarts connect() through usbReceiver.
     */
    private boolean setDevice() {
        String productID = weight.connection;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.size() > 0) {
            for (UsbDevice d : deviceList.values()) {
                if ((d.getProductId() + "_" + d.getVendorId()).equals(productID)){
                    device = d;
                    if(!usbManager.hasPermission(device)) {
                        usbManager.requestPermission(device, permissionIntent);
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns {vendorId, productId}, the reverse of the connection string's order, so index 0 is
     * compared with getVendorId(). On a parse failure the exception is printed and the array keeps
     * its default entries.
     */
    private int[] getVidPid() {
        int[] vidpid = new int[2];
        try {
            String[] myarray = weight.connection.split("_");
            vidpid[1] = Integer.parseInt(myarray[0]);
            vidpid[0] = Integer.parseInt(myarray[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vidpid;
    }

    /**
     * The fields are not nulled. Clearing serialPortConnected alone ends the polling loop and
     * makes the watchdog reconnect.
     */
    private void destroy(){
        try {
            if (serialPort != null)
                serialPort.close();
            if (connection != null)
                connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        serialPortConnected = false;
    }

    /**
     * After this call the instance never reconnects, because isExit stops the watchdog and makes
     * connect() return at once. Unregistering twice throws IllegalArgumentException, which is
     * caught so destroy() is still reached.
     */
    public void disconnect(){
        isExit = true;
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        destroy();
    }
}
