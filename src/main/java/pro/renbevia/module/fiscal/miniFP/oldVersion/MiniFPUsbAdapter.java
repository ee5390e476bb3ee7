/*
 * Carries JSON print requests from a web view to a fiscal device on a USB serial port and reports
 * each outcome back as JSON. processJson keeps the request and, when no port is open, connect
 * finds the device by its "productId_vendorId" string, asks for permission if needed, opens the
 * port and replays the request. Once connected, a worker thread turns the request into command
 * frames, writes them one at a time and polls the volatile resultType, resultCommand, errorCode
 * and messageBytes that the read callback fills from reassembled answers. The broadcast receiver
 * reacts to permission replies, attach and detach, and sendResult is the only path back to the web
 * view.
 */
package pro.renbevia.module.fiscal.miniFP.oldVersion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.module.fiscal.miniFP.model.JsonObject;
import pro.renbevia.module.fiscal.miniFP.model.MiniFPResult;
import pro.renbevia.module.fiscal.miniFP.model.X1ShortCommandResult;
import pro.renbevia.utils.Utils;

/**
 * Built once per configured device; the constructor registers its USB receiver, and nothing shown
 * unregisters it.
 */
public class MiniFPUsbAdapter {
    private static Logger log = LoggerFactory.getLogger(MiniFPUsbAdapter.class);
    private Context context;
    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbDevice device;
    private UsbSerialDevice serialPort;
    private boolean serialPortConnected;
    private Gson gson;
    private InitComponents.MiniFP miniFPDevice;
    /**
     * Holds the last complete answer frame. The read callback writes it on the serial library's
     * thread, and the sending thread reads it after it sees RESULT_OK.
     */
    private volatile byte[] messageBytes;
    private byte[] receivedBytes;
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.MiniFPUsbAdapter.USB_PERMISSION";
    /**
     * Starts equal to RESULT_OK. Values 3 (waiting) and 4 (resend) are set only in processJson and
     * the read callback, named by MiniFPUtils.RESULT_IN_PROCESS and MiniFPUtils.RESULT_OK_NOT_ALL.
     */
    private volatile int resultType = RESULT_OK;
    /**
     * Command name of the last complete answer; the sending loop checks it for "GET_STATUS".
     */
    private volatile String resultCommand = "";
    /**
     * Compared with the values miniFPUtils.getResultType returns for a complete frame.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_STATUS = 2;
    /**
     * Reset to 0 before each command and set only from an error frame whose code is not -1. A
     * command that times out with no error frame is therefore reported with errorCode "0".
     */
    private volatile int errorCode = 0;
    /**
     * Request waiting to be sent. Empty means nothing is pending, so connect and the permission
     * handler have nothing to replay.
     */
    private String json = "";
    private WebViewSender webViewSender;
    private MiniFP miniFP = new MiniFP();
    /**
     * Makes the permission dialog's answer come back as an ACTION_USB_PERMISSION broadcast that
     * usbReceiver handles.
     */
    private PendingIntent permissionIntent;
    private MiniFPUtils miniFPUtils = new MiniFPUtils();

    /**
     * One receiver instance is registered for all three actions, so onReceive must switch on the
     * action.
     */
    public MiniFPUsbAdapter(Context context, WebViewSender webViewSender, InitComponents.MiniFP miniFPDevice) {
        this.context = context;
        this.webViewSender = webViewSender;
        this.miniFPDevice = miniFPDevice;
        this.gson = new Gson();
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /**
     * Runs on a new thread because opening the device and the port blocks. Locking on the adapter
     * keeps two calls from opening the port at once.
     */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (MiniFPUsbAdapter.this) {
                    if (serialPortConnected) {
                        return;
                    }
                    // False when no device matches or permission was only just requested. In the
                    // second case the permission broadcast finishes the connection later.
                    if (setDevice(miniFPDevice.device)) {
                        connection = usbManager.openDevice(device);
                        initSerialConnection();
                        // A failed open leaves serialPortConnected false, so the request is not
                        // replayed and stays stored.
                        if (serialPortConnected && !json.equals("")) {
                            processJson(json);
                        }
                    }
                }
            }
        }).start();
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice;
            int[] VidPid;
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                        // Accepts only the configured device: getVidPid turns "productId_vendorId"
                        // into {vendorId, productId}.
                        VidPid = getVidPid();
                        if (usbDevice.getVendorId() == VidPid[0] && usbDevice.getProductId() == VidPid[1]) {
                            // Closes any port that is already open so that initSerialConnection
                            // starts from a fresh port.
                            destroy();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    setDevice(miniFPDevice.device);
                                    if (device != null) {
                                        connection = usbManager.openDevice(device);
                                        initSerialConnection();
                                        // With an empty stored request this call goes to connect,
                                        // which returns at once because the port is now connected.
                                        processJson(json);
                                    }
                                }
                            }).start();
                        }
                    } else {
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Only locates the device, which may request permission. The port itself is opened
                // later by the permission handler or by connect.
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    VidPid = getVidPid();
                    if (usbDevice.getVendorId() == VidPid[0] && usbDevice.getProductId() == VidPid[1]) {
                        setDevice(miniFPDevice.device);
                    }
                    break;
                // Closes the port when the configured device is unplugged, so the next processJson
                // reconnects.
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    VidPid = getVidPid();
                    if (usbDevice.getVendorId() == VidPid[0] && usbDevice.getProductId() == VidPid[1]) {
                        destroy();
                    }
                    break;
            }
        }
    };

    /**
     * Collects the chunks of an answer that arrives split across several reads. Only the read
     * callback touches it.
     */
    private byte[] buff = null;
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            receivedBytes = data;
            // A frame is complete when its result type is known and it holds at least size + 5
            // bytes. For example, a size of 10 needs 15 bytes; a 12-byte chunk is buffered.
            if (miniFPUtils.getResultType(receivedBytes) == -1 || receivedBytes.length - 5 < miniFPUtils.getSize(receivedBytes)) {
                // incomplete message: collect the chunks until a full answer is received
                if (buff != null) {
                    // If more than 200 bytes have built up without a complete frame, they are
                    // dropped, and the current chunk then starts a new buffer in the else branch.
                    if (buff.length > 200) {
                        buff = null;
                    }
                }
                if (buff != null) {
                    buff = Bytes.concat(buff, Arrays.copyOf(receivedBytes, receivedBytes.length));
                    // Uses the same completeness test as above, applied to the joined bytes. A
                    // 6-byte chunk followed by a 9-byte chunk with size 10 gives 15 bytes, which
                    // is complete.
                    if (miniFPUtils.getResultType(buff) != -1 && buff.length - 5 >= miniFPUtils.getSize(buff)) {
                        messageBytes = buff;
                        log.info("<< " + Utils.bytesToHex(messageBytes));
                        resultType = miniFPUtils.getResultType(messageBytes);
                        resultCommand = miniFPUtils.getResultCommandName(messageBytes);
                        if (resultType == RESULT_ERROR) {
                            int code = miniFPUtils.getErrorCode(messageBytes);
                            if (code != -1) {
                                errorCode = code;
                            }
                        }
                        buff = null;
                    }
                } else {
                    buff = Arrays.copyOf(receivedBytes, receivedBytes.length);
                }
            } else {
                // The chunk is a full frame on its own, so any partial buffer is thrown away.
                messageBytes = receivedBytes;
                log.info("<< " + Utils.bytesToHex(messageBytes));
                resultType = miniFPUtils.getResultType(messageBytes);
                resultCommand = miniFPUtils.getResultCommandName(messageBytes);
                if (resultType == RESULT_ERROR) {
                    int code = miniFPUtils.getErrorCode(messageBytes);
                    if (code != -1) {
                        errorCode = code;
                    }
                }
                buff = null;
            }
        }
    };

    /**
     * With no open port or an empty request, this only connects, and the request stays in
     * this.json to be replayed once the port is open. Otherwise it is sent on a new thread.
     */
    public void processJson(String json) {
        log.debug("processJson: " + json);
        this.json = json;
        // Sending needs a created and opened port. An empty request is never parsed and only
        // triggers a connection attempt.
        if ((serialPort == null) || !serialPortConnected || json.equals("")) {
            connect();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MiniFPResult miniFPResult = new MiniFPResult();
                        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
                        log.info(jsonObject.type);
                        // Before anything is written, a sale or return is rejected with code 1001
                        // if a position name is longer than 48 bytes. In cp1251 each character is
                        // one byte, so 49 characters already fail.
                        if (jsonObject.type.equals("sell") || jsonObject.type.equals("sellReturn")) {
                            if (jsonObject.items != null) {
                                for (JsonObject.Item item : jsonObject.items) {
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
                        }
                        // Turns the request into the ordered frames to write. A null or empty list
                        // sends nothing and reports no result.
                        ArrayList<byte[]> jsonCommands = miniFP.processJson(json);
                        if (jsonCommands != null && jsonCommands.size() > 0) {
                            boolean flag;
                            for (int u = 0; u < jsonCommands.size(); u++) {
                                flag = true;
                                // 3: waiting for the answer to the command
                                resultType = MiniFPUtils.RESULT_IN_PROCESS;
                                errorCode = 0;
                                log.info(">> " + Utils.bytesToHex(jsonCommands.get(u)));
                                serialPort.write(jsonCommands.get(u));
                                // Polls every 5 ms for up to 3000 ms, about 600 checks per
                                // command. A resend request does not restart this wait, so all
                                // resends share the same 3 seconds.
                                for (int i = 0; flag && i < 3000; i = i + 5) {
                                    Utils.sleep(5);
                                    if (resultType == RESULT_OK) {
                                        // The check number is taken only from a status answer, so
                                        // a later GET_STATUS overwrites an earlier one.
                                        if ("GET_STATUS".equals(resultCommand)) {
                                            miniFPResult.checkNumb = miniFPUtils.getStatusData(messageBytes).CHECK_NUM;
                                        }
                                        flag = false;
                                    } else if (resultType == RESULT_ERROR) {
                                        flag = false;
                                    } else if (resultType == MiniFPUtils.RESULT_OK_NOT_ALL) {
                                        // 4: the device asks to send the command again
                                        resultType = MiniFPUtils.RESULT_IN_PROCESS;
                                        log.info(">> " + Utils.bytesToHex(jsonCommands.get(u)));
                                        serialPort.write(jsonCommands.get(u));
                                    }
                                }

                                if (flag) {
                                    // no answer within the wait: handled like an error
                                    resultType = RESULT_ERROR;
                                }
                                if (resultType == RESULT_ERROR) {
                                    //last command with error. impossible to continue sending current check
                                    log.error("last command with error: " + Utils.bytesToHex(jsonCommands.get(u)));
                                    break;
                                }
                            }
                            // A command that timed out was marked RESULT_ERROR above, so the
                            // error branch reports it.
                            if (resultType == RESULT_OK) {
                                miniFPResult.status = "done";
                                sendResult(miniFPResult);
                            } else if (resultType == RESULT_ERROR) {
                                miniFPResult.status = "error";
                                miniFPResult.errorCode = String.valueOf(errorCode);
                                sendResult(miniFPResult);
                                // After an error report, a cancel frame is written so the device
                                // does not keep a half-sent document open. No answer to it is
                                // awaited.
                                byte[] cancel = miniFPUtils.cancel();
                                serialPort.write(cancel);
                            }
                        }
                    } catch (Exception e) {
                        // Parse failures and other exceptions are reported as "error" without an
                        // errorCode.
                        e.printStackTrace();
                        MiniFPResult errorResult = new MiniFPResult();
                        errorResult.status = "error";
                        sendResult(errorResult);
                    }
                }
            }).start();

            // Clears the stored request as soon as the thread starts, so a later connect does not
            // replay it. The thread uses the parameter it captured, not this field.
            this.json = "";
        }
    }

    /**
     * Every outcome, success or error, reaches the web view through this single callback name,
     * serialized by Gson.
     */
    private void sendResult(MiniFPResult miniFPResult) {
        log.info("status " + miniFPResult.status + ": " + miniFPResult.errorCode);
        webViewSender.sendResult("app.print.protocols.minifp_android.ReturnCommand", gson.toJson(miniFPResult));
    }

    /**
     * Needs device and connection to be set first. Only a successful open marks the port connected
     * and starts reads into mCallback. A failed open or a thrown exception leaves
     * serialPortConnected unchanged.
     */
    private void initSerialConnection() {
        try {
            // Throws or returns null when the device is not supported by the serial library;
            // either case ends in the catch below.
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort.open()) {
                serialPortConnected = true;
                serialPort.setBaudRate(115200);
                serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                serialPort.read(mCallback);
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * Compares request sums with the cash and card totals parsed from an X1 short answer. It reads
     * the request from the json field, and any request type other than cashOut or sellReturn gives
     * false.
     */
    private boolean isMoneyAvailable(byte[] x1ShortCommand) {
        boolean flag = false;
        X1ShortCommandResult x1ShortResult = miniFPUtils.getX1ShortResult(x1ShortCommand);
        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
        switch (jsonObject.type) {
            case "cashOut":
                if (jsonObject.cashSum <= x1ShortResult.cash) {
                    flag = true;
                }
                break;
            case "sellReturn":
                // flag is not reset between payments, so once one payment fits, the early return
                // below no longer fires for later ones.
                for (int i = 0; i < jsonObject.payments.length; i++) {
                    int type;
                    // 2: card payment, 0: cash payment
                    if (jsonObject.payments[i].type.equals("electronically")) {
                        type = 2;
                    } else {
                        type = 0;
                    }
                    // Sums are scaled by 100 and rounded to cents, so 12.5 gives 1250 and 19.99
                    // gives 1999.
                    long amount = Math.round(jsonObject.payments[i].sum * 100.0);

                    if (type == 0 && amount <= x1ShortResult.cash) {
                        flag = true;
                    } else if (type == 2 && amount <= x1ShortResult.card) {
                        flag = true;
                    }

                    if (!flag) {
                        return false;
                    }
                }
                // After the payment loop this only sets flag to true; it never turns a true result
                // to false.
                if (jsonObject.cashSum <= x1ShortResult.cash) {
                    flag = true;
                }
                break;
        }
        return flag;
    }

    /**
     * Toasts must be shown on the main thread, so the message is posted to the main Looper. A
     * duration of 1 equals Toast.LENGTH_LONG.
     */
    private void showToast(String mas) {
        final String msg = mas;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastCompat.makeText(context, msg, 1).show();
            }
        });
    }

    /**
     * Lists every attached USB device, not only the configured one. An empty list gives
     * {"products":[],"count":0}, and a JSONException gives an empty string.
     */
    public String getDeviceListJson() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            if (deviceList.size() <= 0) {
                Log.i("Info", "No device found");
            } else {
                Log.i("Info", "Number of device : " + deviceList.size());
                for (UsbDevice device : deviceList.values()) {
                    JSONObject data = new JSONObject();
                    data.put("vendorid", device.getVendorId());
                    data.put("productid", device.getProductId());
                    data.put("name", device.getDeviceName());
                    // This is the USB device class code, not the Java class name of the UsbDevice
                    // object.
                    data.put("class", device.getDeviceClass());
                    data.put("protocol", device.getDeviceProtocol());
                    data.put("subclass", device.getDeviceSubclass());
                    jsonArray.put(data);
                }
            }
            jsonObject.put("products", jsonArray);
            jsonObject.put("count", deviceList.size());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Matches against "productId_vendorId", product first, the same format getVidPid splits. The
     * device field is set even when permission is missing; a null string or no match returns
     * false.
     */
    private boolean setDevice(String deviceinfo) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.size() > 0) {
            for (UsbDevice device : deviceList.values()) {
                String info = device.getProductId() + "_" + device.getVendorId();
                if ((deviceinfo != null) && info.equals(deviceinfo)) {
                    this.device = device;
                    // The permission request is asynchronous, so false is returned here and the
                    // connection continues in usbReceiver once permission is granted.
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
     * For "100_200" this returns {200, 100}, vendor first. If a part cannot be parsed, its entry
     * stays 0, and the receiver then ignores any device whose IDs do not match.
     */
    private int[] getVidPid() {
        int[] arr = new int[2];
        try {
            String[] DeviceInf = miniFPDevice.device.split("_");
            arr[1] = Integer.parseInt(DeviceInf[0]);
            arr[0] = Integer.parseInt(DeviceInf[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * Only closes the port. The device and connection fields keep their values, so connect and the
     * permission handler look the device up again before reopening.
     */
    public void destroy() {
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }
}
