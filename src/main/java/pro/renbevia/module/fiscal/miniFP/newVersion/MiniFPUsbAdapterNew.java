/*
 * Drives a fiscal printer over a USB serial link and reports each outcome to a web view. The
 * constructor registers one broadcast receiver for permission, attach and detach events. connect()
 * and processJson() find the device by the "productId_vendorId" key in its connection params, ask
 * for permission when it is missing, open the connection and start the serial reader.
 * processJson() turns the request into command frames, writes them one at a time and polls the
 * volatile fields that the read callback fills from incoming frames. A request that arrives before
 * the port is open is kept in json and replayed by initSerialConnection once the port opens.
 */
package pro.renbevia.module.fiscal.miniFP.newVersion;

import android.app.Activity;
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
import com.google.common.primitives.Bytes;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.lang.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.Device;
import pro.renbevia.model.requestDataObjects.fiscalPayment.FiscalPaymentRequest;
import pro.renbevia.module.fiscal.IFiscalAdapter;
import pro.renbevia.module.fiscal.miniFP.model.GetStatusCommandResult;
import pro.renbevia.module.fiscal.miniFP.model.JsonObject;
import pro.renbevia.module.fiscal.miniFP.model.MiniFPResult;
import pro.renbevia.utils.Utils;

public class MiniFPUsbAdapterNew implements IFiscalAdapter {
    private static final Logger log = LoggerFactory.getLogger(MiniFPUsbAdapterNew.class);
    /**
     * Broadcast action for the permission reply; the constructor listens for it, and setDevice
     * hands a PendingIntent carrying it to requestPermission.
     */
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.MiniFPUsbAdapter.USB_PERMISSION";
    private Context context;
    /**
     * Compared with what miniFPUtils.getResultType returns; the wait loop in processJson also uses
     * RESULT_IN_PROCESS and RESULT_HARDWARE_ERROR from MiniFPUtilsNew.
     */
    private final static int RESULT_OK = 0;
    private final static int RESULT_ERROR = 1;
    private final static int RESULT_STATUS = 2;
    /**
     * The serial read callback writes this and the sending thread polls it, so it must be volatile
     * for the poll to see updates.
     */
    private volatile int resultType = RESULT_OK;
    private volatile String resultCommand = "";
    private volatile int errorCode = 0;
    /**
     * Pending request: processJson sets it, clears it once a send thread has started, and
     * initSerialConnection replays it when it is not empty.
     */
    private String json = "";
    private MiniFPNewProtocol miniFP = new MiniFPNewProtocol();
    private MiniFPUtilsNew miniFPUtils = new MiniFPUtilsNew();
    private UsbSerialDevice serialPort;
    private WebViewSender webViewSender;
    private Device miniFPDevice;
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private PendingIntent permissionIntent;
    private Gson gson;
    /**
     * Becomes true only after serialPort.open() succeeds and false in closePort; connect() checks
     * it so an open port is not reopened.
     */
    private volatile boolean serialPortConnected;


    public MiniFPUsbAdapterNew(Activity context, WebViewSender webViewSender, Device miniFPDevice) {
        this.context = context;
        this.webViewSender = webViewSender;
        this.miniFPDevice = miniFPDevice;
        gson = new Gson();

        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);

        // The same receiver instance is registered three times, and destroy() unregisters it with
        // a single call.
        this.context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        this.context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        UsbDevice device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                        // getVidPid parses the stored key; the event counts only when both vendor
                        // and product IDs match, and an unparsable key gives {0, 0}.
                        int[] vidPid = getVidPid();
                        if (device.getVendorId() == vidPid[0] && device.getProductId() == vidPid[1]) {
                            // Any open port is closed first, and reopening runs on a new thread so
                            // the receiver callback is not blocked.
                            closePort();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Permission is now granted, so setDevice stores the matching
                                    // device in the field that the next line checks.
                                    setDevice(miniFPDevice.data.connectionParams.usb);
                                    if (MiniFPUsbAdapterNew.this.device != null) {
                                        connection = usbManager.openDevice(MiniFPUsbAdapterNew.this.device);
                                        initSerialConnection();
                                    }
                                }
                            }).start();
                        }
                    } else {
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Attaching only stores the device, or asks for permission; the port is opened
                // later by the permission branch or by connect().
                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                    UsbDevice device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    int[] vidPid = getVidPid();
                    if (device.getVendorId() == vidPid[0] && device.getProductId() == vidPid[1]) {
                        setDevice(miniFPDevice.data.connectionParams.usb);
                    }
                    break;
                }
                // Detaching only closes the port; the receiver stays registered, so a later attach
                // and permission grant can reopen it.
                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                    UsbDevice device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    int[] vidPid = getVidPid();
                    if (device.getVendorId() == vidPid[0] && device.getProductId() == vidPid[1]) {
                        closePort();
                    }
                    break;
                }
            }
        }
    };

    /**
     * receivedBytes holds the latest chunk, messageBytes the latest complete frame (read by
     * processJson for GET_STATUS), and buff collects chunks of a frame that has not finished.
     */
    private byte[] receivedBytes;
    private volatile byte[] messageBytes;
    private byte[] buff = null;

    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            receivedBytes = data;
            // A chunk is a complete frame when its result type is known and getSize fits within
            // the length minus 5; for example, a 12-byte chunk with size 7 passes (7 <= 12 - 5),
            // while size 8 does not.
            if ((miniFPUtils.getResultType(receivedBytes) != -1) && miniFPUtils.getSize(receivedBytes) <= receivedBytes.length - 5) {
                messageBytes = receivedBytes;
                log.info("<< " + Utils.bytesToHex(messageBytes));
                resultType = miniFPUtils.getResultType(messageBytes);
                resultCommand = miniFPUtils.getResultCommandName(messageBytes);
                if (resultType == RESULT_ERROR) {
                    // The local shadows the field; -1 means no code could be read, so the field
                    // keeps its value, which processJson resets to 0 before each write.
                    int errorCode = miniFPUtils.getErrorCode(messageBytes);
                    if (errorCode != -1) {
                        MiniFPUsbAdapterNew.this.errorCode = errorCode;
                    }
                }
                // Any partial buffer is dropped so the next frame starts empty.
                buff = null;
            } else {
                // Incomplete frame: accumulate chunks until a full message is available
                if ((buff != null) && (buff.length > 200)) {
                    // A buffer over 200 bytes that never formed a frame is thrown away, so it
                    // cannot grow without bound; the current chunk then starts a new buffer in the
                    // else branch.
                    buff = null;
                }
                if (buff != null) {
                    // The new chunk is appended and the whole buffer is checked again with the
                    // same completeness test.
                    buff = Bytes.concat(buff, Arrays.copyOf(receivedBytes, receivedBytes.length));
                    if ((miniFPUtils.getResultType(buff) != -1) && miniFPUtils.getSize(buff) <= buff.length - 5) {
                        messageBytes = buff;
                        log.info("<< " + Utils.bytesToHex(messageBytes));
                        resultType = miniFPUtils.getResultType(messageBytes);
                        resultCommand = miniFPUtils.getResultCommandName(messageBytes);
                        if (resultType == RESULT_ERROR) {
                            int errorCode = miniFPUtils.getErrorCode(messageBytes);
                            if (errorCode != -1) {
                                MiniFPUsbAdapterNew.this.errorCode = errorCode;
                            }
                        }
                        buff = null;
                    }

                } else {
                    // The first incomplete chunk starts the buffer.
                    buff = Arrays.copyOf(receivedBytes, receivedBytes.length);
                }
            }
        }
    };

    /**
     * Runs on a background thread and is synchronized on the adapter, so two calls cannot both
     * open the port. If setDevice has to ask for permission, the receiver opens the port later.
     */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (MiniFPUsbAdapterNew.this) {
                    if (serialPortConnected) {
                        return;
                    }
                    if (setDevice(miniFPDevice.data.connectionParams.usb)) {
                        connection = usbManager.openDevice(device);
                        initSerialConnection();
                    }
                }
            }
        }).start();
    }

    @Override
    public void processJson(final String json) {
        log.debug("processJson: " + json);

        this.json = json;
        // Sends only when the port is open and the request is not empty; otherwise the request
        // stays in json and connect() starts opening, and initSerialConnection replays it.
        if (serialPort != null && serialPortConnected && !json.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MiniFPResult miniFPResult = new MiniFPResult();
                        FiscalPaymentRequest fiscalPaymentRequest = gson.fromJson(json, FiscalPaymentRequest.class);

                        System.out.println(fiscalPaymentRequest.toString());
                        System.out.println(json);

                        JsonObject jsonObjectData = fiscalPaymentRequest.jsonObjectData;
                        log.info(jsonObjectData.type);

                        // For sell and sellReturn, a position name longer than 48 bytes in cp1251
                        // is rejected with code 1001 before any frame is written.
                        if (jsonObjectData.type.equals("sell") ||
                                jsonObjectData.type.equals("sellReturn")) {
                            if (jsonObjectData.items != null)
                                for (JsonObject.Item item : jsonObjectData.items) {
                                    if (item.type.equals("position")) {
                                        try {
                                            if (item.name.getBytes("cp1251").length > 48) {
                                                miniFPResult.status = "error";
                                                miniFPResult.errorCode = "1001";
                                                sendResult(miniFPResult);
                                                return;
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                            miniFPResult.status = "error";
                                            miniFPResult.errorCode = "1001";
                                            sendResult(miniFPResult);
                                        }
                                    }
                                }
                        }
                        // The protocol turns the request into an ordered list of frames; a null or
                        // empty list sends nothing and reports no result.
                        ArrayList<byte[]> list = miniFP.processJson(json);
                        if (list != null && list.size() > 0) {
                            int i;
                            for (i = 0; i < list.size(); i++) {
                                // Reset before each write so that a result left over from the
                                // previous frame cannot end this wait.
                                resultType = MiniFPUtilsNew.RESULT_IN_PROCESS;
                                errorCode = 0;
                                log.info(">> " + Utils.bytesToHex(list.get(i)));
                                serialPort.write(list.get(i));
                                // Polls every 5 ms for up to 3000 ms, which is about 600 checks;
                                // count stays 1 until an OK or error result arrives.
                                int timerCount = 0;
                                int count = 1;
                                // Wait up to 3000 ms for the device response
                                while (count != 0 && timerCount < 3000) {
                                    Utils.sleep(5);
                                    timerCount += 5;
                                    if (resultType == RESULT_OK) {
                                        // !notEqual is a null-safe equality test: after a
                                        // successful GET_STATUS the check number is read from the
                                        // last complete frame.
                                        if (!ObjectUtils.notEqual(resultCommand, "GET_STATUS")) {
                                            GetStatusCommandResult gscr = miniFPUtils.getStatusData(messageBytes);
                                            miniFPResult.checkNumb = gscr.CHECK_NUM;
                                            System.out.println("gscr.CHECK_NUM: " + gscr.CHECK_NUM);
                                        }
                                        count = 0;
                                    } else if (resultType == RESULT_ERROR) {
                                        count = 0;
                                    } else if (resultType == MiniFPUtilsNew.RESULT_HARDWARE_ERROR) {
                                        // Device asked for a repeat: resend the current command
                                        resultType = MiniFPUtilsNew.RESULT_IN_PROCESS;
                                        log.info(">> " + Utils.bytesToHex(list.get(i)));
                                        // timerCount is not reset, so resends share the same 3000
                                        // ms budget.
                                        serialPort.write(list.get(i));
                                    }
                                }
                                // No reply within the wait is treated as an error.
                                if (count != 0) {
                                    resultType = RESULT_ERROR;
                                }
                                // Stops at the first failing frame, and the remaining frames are
                                // not sent.
                                if (resultType == RESULT_ERROR) {
                                    log.error("last command with error: " + Utils.bytesToHex(list.get(i)));
                                    break;
                                }
                            }
                            // "done" is reported only when the last frame ended OK; on error the
                            // code is reported and a cancel frame is written to the device.
                            if (resultType == RESULT_OK) {
                                miniFPResult.status = "done";
                                sendResult(miniFPResult);
                            } else if (resultType == RESULT_ERROR) {
                                miniFPResult.status = "error";
                                miniFPResult.errorCode = String.valueOf(errorCode);
                                sendResult(miniFPResult);
                                byte[] cancel = miniFPUtils.cancel();
                                serialPort.write(cancel);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, such as a parse failure or a missing field, is reported
                        // as a plain error with no code.
                        e.printStackTrace();
                        MiniFPResult errorResult = new MiniFPResult();
                        errorResult.status = "error";
                        sendResult(errorResult);
                    }
                }
            }).start();

            // Cleared right after the thread starts, so a later initSerialConnection does not
            // replay the same request.
            this.json = "";
        } else {
            connect();
        }
    }

    private void sendResult(MiniFPResult miniFPResult) {
        log.info("status " + miniFPResult.status + ": " + miniFPResult.errorCode);
        // The result goes out as JSON to the named web-view callback.
        webViewSender.sendResult("app.print.protocols.minifp_android.ReturnCommand", gson.toJson(miniFPResult));
    }

    @Override
    public Device getDevice() {
        return miniFPDevice;
    }

    @Override
    public void destroy() {
        // The port is closed before unregistering; the catch covers a receiver that is no longer
        // registered, for example after an earlier destroy().
        closePort();
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            // Already unregistered.
        }
    }

    private void closePort() {
        // The flag guards the close, so calling this twice or before any connection does nothing.
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }

    /**
     * Returns {"products":[...],"count":n}. "class" is the USB device class, not the Java class
     * name of the device object. Returns an empty string on a JSON error.
     */
    public String getDeviceListJson() {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        JSONObject result = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            // With no devices, the result still contains an empty products array and a count of 0.
            if (usbDevices.size() <= 0) {
                Log.i("Info", "No device found");
            } else {
                Log.i("Info", "Number of device : " + usbDevices.size());
                for (UsbDevice usbDevice : usbDevices.values()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("vendorid", usbDevice.getVendorId());
                    jsonObject.put("productid", usbDevice.getProductId());
                    jsonObject.put("name", usbDevice.getDeviceName());
                    jsonObject.put("class", usbDevice.getDeviceClass());
                    jsonObject.put("protocol", usbDevice.getDeviceProtocol());
                    jsonObject.put("subclass", usbDevice.getDeviceSubclass());
                    jsonArray.put(jsonObject);
                }
            }
            result.put("products", jsonArray);
            result.put("count", usbDevices.size());
            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Keys are "productId_vendorId", and the first device that matches is stored in device.
     * Returns true only when permission is already held, and false for a null key, no match or a
     * pending permission request; the field stays set even when the result is false.
     */
    private boolean setDevice(String key) {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();

        if (usbDevices.size() > 0) {
            for (UsbDevice usbDevice : usbDevices.values()) {
                String dKey = usbDevice.getProductId() + "_" + usbDevice.getVendorId();

                if (key != null && dKey.equals(key)) {
                    device = usbDevice;

                    if (!usbManager.hasPermission(device)) {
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

    private void initSerialConnection() {
        try {
            // Any exception while creating or opening the port is only logged; serialPortConnected
            // then stays false.
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort.open()) {
                serialPortConnected = true;
                // 115200 baud, 8 data bits, 1 stop bit, no parity and no flow control are set
                // after open; read() then starts mCallback, which fills the result fields.
                serialPort.setBaudRate(115200);
                serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                serialPort.read(mCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Replays a request saved while the port was closed, as long as the port ended up
            // open.
            if (serialPort != null && serialPort.isOpen() && !json.equals("")) {
                processJson(json);
            }
        }
    }

    /**
     * The key stores the product ID first, so "20_10" gives pid 20 and vid 10 and returns {10,
     * 20}; a missing or non-numeric part leaves that value at 0.
     */
    private int[] getVidPid() {
        int vid = 0, pid = 0;
        try {
            String[] dKey = miniFPDevice.data.connectionParams.usb.split("_");
            pid = Integer.parseInt(dKey[0]);
            vid = Integer.parseInt(dKey[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[]{vid, pid};
    }
}
