/*
 * Keeps a USB serial scale connected and sends each weight it reads to the web view as a script
 * call. The constructor registers one broadcast receiver for permission, attach and detach events.
 * run starts a background loop that retries connect every two seconds while any handle is missing
 * or the port is not open. connect shares a lock with destroy; it finds the configured device,
 * opens it at 9600 baud 8N1 and passes incoming chunks to a callback that rebuilds frames for
 * sendWeight. disconnect sets the exit flag, unregisters the receiver and closes the port.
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

public class CASListenerSerial {

    private static final Logger log = LoggerFactory.getLogger(CASListenerSerial.class);

    /**
     * Custom action carried by the permission PendingIntent, so the user's answer comes back to
     * usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";

    /**
     * Set only by disconnect; it ends the polling loop and makes connect return at once.
     */
    private volatile boolean isExit = false;

    /**
     * True only between a successful open and the next destroy. destroy does not null the handles,
     * so the polling loop relies on this flag to notice a closed port.
     */
    private volatile boolean serialPortConnected;

    /**
     * Stops setDevice from asking again while a permission request is pending; cleared when
     * permission is granted or the device is attached again.
     */
    private volatile boolean permissionRequested;

    private WebViewSender webViewSender;
    private Context context;
    private UsbManager usbManager;
    private UsbSerialDevice serialPort;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private PendingIntent permissionIntent;

    private InitComponents.Weight weight;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("onReceive");
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    log.debug("PERMISSION");
                    // Connect runs on a new thread because a receiver registered without a handler
                    // is called on the main thread, and connect opens the USB device.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        permissionRequested = false;
                        UsbDevice dev = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                        // getVidPid returns {vendorId, productId}, so only events for the
                        // configured scale are acted on.
                        int[] arr = getVidPid();
                        if(dev.getVendorId() == arr[0] && dev.getProductId() == arr[1]){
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
                    UsbDevice device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    int[] arr = getVidPid();
                    if(device.getVendorId() == arr[0] && device.getProductId() == arr[1]){
                        log.debug("ATTACHED");
                        permissionRequested = false;
                        // Unlike the permission case, connect runs here on the receiver's own
                        // thread.
                        connect();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice device2 = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    int[] arr2 = getVidPid();
                    if(device2.getVendorId() == arr2[0] && device2.getProductId() == arr2[1]){
                        log.debug("DETACHED");
                        // Closes the port and clears serialPortConnected, so the polling loop
                        // keeps retrying until the scale is back.
                        destroy();
                    }
                    break;
            }
        }
    };

    public CASListenerSerial(WebViewSender webViewSender, InitComponents.Weight weight) {
        this.webViewSender = webViewSender;
        this.context = webViewSender.getContext();
        this.weight = weight;
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        // Three filters are registered on the same receiver; the single unregisterReceiver call in
        // disconnect removes all of them.
        this.context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    public void run(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // After a successful open all handles are set and the flag is true, so the loop
                // only sleeps until something closes the port.
                while (!isExit) {
                    if ((device == null) || (connection == null) || (serialPort == null) || !serialPortConnected){
                        connect();
                    }
                    Utils.sleep(2000);
                }
            }
        }).start();
    }

    private synchronized void connect(){
        log.debug("connect()");
        if (isExit) {
            return;
        }
        try {
            // Closes any previous port and connection first, so each attempt starts from closed
            // handles.
            destroy();
            // setDevice is false when no matching device is listed or permission is still pending;
            // the next loop pass or the permission broadcast tries again.
            if(setDevice()){
                if(device == null){
                    return;
                }
                connection = usbManager.openDevice(device);
                serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
                // If open fails, serialPortConnected stays false and the polling loop retries.
                if (serialPort.open()) {
                    serialPortConnected = true;
                    serialPort.setBaudRate(9600);
                    serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                    serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    serialPort.read(mCallback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Partial frame kept across onReceivedData calls; null means nothing is pending.
     */
    private byte[] buff = null;

    private void sendWeight(byte[] data){
        try {
            String weight = new String(data);
            // Only a whole frame is parsed: first byte a space, last byte a line feed.
            if (data[0] == 0x20 && data[data.length - 1] == 0x0a){
                // Matches an optionally signed number with a decimal part plus the two characters
                // after it, which substring then drops. For example " 1.234kg\r\n" matches
                // "1.234kg" and sends app.main.weight.set('1.234'). A number without a decimal
                // part does not match.
                Pattern p = Pattern.compile("[-]?[0-9]+([.,][0-9]+)..");
                Matcher m = p.matcher(weight);
                // Each match in the frame is sent, so a frame holding two readings makes two
                // calls.
                while(m.find()) {
                    String w = m.group();
                    webViewSender.sendResult("app.main.weight.set('" + w.substring(0, w.length() - 2) + "')");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Collects chunks until a frame starting with a space and ending with a line feed is complete
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            try {
                if (data != null && data.length > 0) {
                    // A chunk that is already a whole frame is sent directly and leaves any
                    // buffered data as it is.
                    if (data[0] == 0x20 && data[data.length - 1] == 0x0a) {
                            sendWeight(data);
                            return;
                        }
                    // More than 30 bytes without a frame are dropped, and the else branch below
                    // starts over with this chunk alone.
                    if (buff != null && buff.length > 30) {
                        buff = null;
                    }
                    // Only the first space in the buffer is checked for a later line feed. The
                    // new chunk is appended first, so a frame is sent by the chunk that completes it.
                    if (buff != null) {
                        buff = Bytes.concat(buff, Arrays.copyOf(data, data.length));
                        boolean spNar = false;
                        for (int i = 0; i < buff.length; i++) {
                            if (buff[i] == 0x20) {
                                spNar = true;
                                for (int j = i + 1; j < buff.length; j++) {
                                    if (buff[j] == 0x0a) {
                                        // sendWeight still requires the whole buffer to start with
                                        // a space and end with a line feed, so bytes before the
                                        // space cause the frame to be ignored.
                                        sendWeight(buff);
                                        buff = null;
                                        return;
                                    }
                                }
                            }
                            if (spNar){
                                break;
                            }
                        }
                    }else {
                        // The first chunk is kept whatever it contains; frames are looked for only
                        // when a later chunk arrives.
                        buff =  Arrays.copyOf(data, data.length);
                    }
                }
            }catch (Exception e) {
                        e.printStackTrace();
                    }
        }
    };

    private boolean setDevice(){
        String connection = weight.connection;
        int deviceProductId = 0;
        int deviceVendorId = 0;
        boolean find = false;
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (usbDevices.size() > 0) {
            for (UsbDevice dev : usbDevices.values()) {
                deviceProductId = dev.getProductId();
                deviceVendorId = dev.getVendorId();
                // The setting is compared as productId_vendorId in decimal; product 100 and vendor
                // 200 give "100_200".
                if((deviceProductId + "_" + deviceVendorId).equals(connection)){
                    device = dev;
                    find = true;
                }
                // Stops at the first match. It returns false while permission is missing and asks
                // only once, until the receiver clears permissionRequested.
                if (find) {
                    if(!usbManager.hasPermission(device)) {
                        if (!permissionRequested) {
                            permissionRequested = true;
                            usbManager.requestPermission(device, permissionIntent);
                        }
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits weight.connection on the underscore into {vendorId, productId}, so "100_200" gives
     * {200, 100}. If parsing fails, entries not yet filled stay 0.
     */
    private int[] getVidPid(){
        int[] vidPid = new int[2];
        try {
            String[] vid = weight.connection.split("_");
            vidPid[1] = Integer.parseInt(vid[0]);
            vidPid[0] = Integer.parseInt(vid[1]);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return vidPid;
    }

    /**
     * Shares the instance lock with connect, so a detach cannot close handles while connect is
     * opening them. serialPortConnected is cleared even if a close throws.
     */
    private synchronized void destroy(){
        try{
            if(serialPort != null){
                serialPort.close();
            }
            if(connection != null){
                connection.close();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        serialPortConnected = false;
    }

    public void disconnect(){
        // Set before closing, so a polling pass or broadcast arriving now returns early in connect
        // and does not reopen the port.
        this.isExit = true;
        try {
            this.context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        destroy();
    }
}
