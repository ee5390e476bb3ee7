/*
 * Drives a card-payment terminal over a USB serial link, taking JSON requests from the web view
 * and answering through WebViewSender script calls. processJson parses a request and, on a worker
 * thread, dispatches to the purchase, refund or close-shift routine, which writes a request frame
 * and then blocks in read until the serial callback has assembled a full reply. Incoming bytes are
 * split by parseMes into zero-terminated JSON frames queued in mesList, which read consumes by
 * index through readCount. The terminal is located by a "productId_vendorId" string, and
 * permission and attach/detach broadcasts reopen or close the port, replaying any pending request
 * kept in json.
 */
package pro.renbevia.module.banking.jsonbased;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.google.common.primitives.Bytes;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.Device;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.JsonBased;
import pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.RefundData;
import pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.ResultData;
import pro.renbevia.module.banking.IBankingPayment;
import pro.renbevia.module.banking.jsonbased.model.Message;
import pro.renbevia.utils.Utils;

public class JsonBasedUsbAdapter implements IBankingPayment {

    Logger log = LoggerFactory.getLogger(JsonBasedUsbAdapter.class);

    /**
     * Result kinds passed to sendResult, which turns them into the success, error or statuscode
     * script callbacks.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_STATUS = 2;
    private static final String TAG = "JsonBasedUsbAdapter";

    /**
     * The same action string is used for the permission PendingIntent and for the receiver filter,
     * so the permission reply comes back to usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.VerifoneComAdapter.USB_PERMISSION";
    private Activity activity;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbSerialDevice serialPort;

    private UsbDeviceConnection connection;
    /**
     * Set from the open() result in initSerialConnection and cleared by destroy; processJson only
     * starts work when this and serialPort are both set.
     */
    private boolean serialPortConnected;

    /**
     * Last frame taken off the queue by read; the command routines decode it after read returns.
     */
    private byte[] currentMessage = null;
    private WebViewSender webViewSender = null;

    /**
     * True while a request is in progress: it stops processJson from starting an overlapping
     * request, makes the serial callback drop bytes that arrive while idle, and keeps the
     * service-message loop alive. Volatile because the serial callback and several worker threads
     * read it.
     */
    private volatile boolean isRunning = false;
    /**
     * Counts accepted requests so a service-message loop can tell that its own request has been
     * replaced by a newer one.
     */
    private volatile int operation = 0;
    /**
     * The pending request, kept so the connect and permission paths can replay it once the port
     * opens; the worker thread empties it when it finishes.
     */
    private String json = "";

    private JsonBasedUtils jsonBasedUtils = new JsonBasedUtils();

    private Device device = null;

    /**
     * Bytes of an incomplete frame carried across serial callbacks until a terminating zero byte
     * arrives.
     */
    private byte[] buff = null;
    /**
     * Frames in arrival order; readCount is the index of the next unread one, and clear resets
     * both.
     */
    private ArrayList<byte[]> mesList = new ArrayList<byte[]>();
    private int readCount = 0;

    private PendingIntent permissionIntent;

    private static Gson gson = new Gson();
    /**
     * The "productId_vendorId" key of the target device, set by connect(String) and reused by
     * connect() and getVidPid.
     */
    private String deviceString;

    /**
     * Looks up the USB service and registers usbReceiver three times, once for each filter:
     * permission replies, attach and detach.
     */
    public JsonBasedUsbAdapter(Activity activity, WebViewSender webViewSender, Device device) {
        log.debug("JsonBasedUsbAdapter");
        this.activity = activity;
        this.webViewSender = webViewSender;
        this.device = device;

        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION),0);
        activity.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /**
     * Finds and opens the device on a new thread. If permission is missing, setDevice asks for it
     * and returns false, so nothing opens here and the permission handler carries on later. On
     * success the pending request is replayed. Any failure reports an error with an empty message
     * and tears the port down.
     */
    public void connect(String deviceString) {
        log.debug("connect() " + deviceString);

        this.deviceString = deviceString;

        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean result = setDevice(deviceString);

                // device here is the Device model field of the outer class, not the USB device.
                if (device != null && result) {
                    try {
                        connection = usbManager.openDevice(usbDevice);
                        initSerialConnection();
                        if (serialPortConnected && !json.isEmpty()) {
                            processJson(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendResult(RESULT_ERROR, "");
                        destroy();
                    }
                }
            }
        }).start();
    }

    /**
     * Same as connect(String) but reuses the stored deviceString and does not replay a pending
     * request. If connect(String) never ran, deviceString is null, no listed device matches and
     * nothing opens.
     */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean result = setDevice(deviceString);

                if (device != null && result) {
                    try {
                        connection = usbManager.openDevice(usbDevice);
                        initSerialConnection();
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendResult(RESULT_ERROR, "");
                        destroy();
                    }
                }
            }
        }).start();
    }

    /**
     * Opens the port at a fixed 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control.
     * mCallback is attached before the port is marked connected, so replies to the first write are
     * not lost. Exceptions lead to destroy.
     */
    private void initSerialConnection() {
        log.debug("initSerialConnection()");

        try {
            serialPort = UsbSerialDevice.createUsbSerialDevice(usbDevice, connection);
            if (serialPort.open()) {
                serialPort.setBaudRate(9600);
                serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                serialPort.read(mCallback);
                serialPortConnected = true;
            } else {
                serialPortConnected = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    /**
     * Scans the attached devices for a key built as productId + "_" + vendorId; product 5 with
     * vendor 7 gives "5_7". A match is stored in usbDevice even when it lacks permission. The
     * method returns true only for a matching device that is already permitted. A match without
     * permission triggers an asynchronous permission request and returns false, and so does
     * finding no match at all.
     */
    private boolean setDevice(String device) {
        log.debug("setDevice() "  + device);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.size() > 0) {
            Iterator<UsbDevice> iterator = deviceList.values().iterator();

            while (iterator.hasNext()) {
                UsbDevice usbDevice = iterator.next();

                String deviceString = usbDevice.getProductId() + "_"
                        + usbDevice.getVendorId();

                if (deviceString.equals(device)) {
                    this.usbDevice = usbDevice;
                    boolean result = true;

                    if (!usbManager.hasPermission(usbDevice)) {
                        usbManager.requestPermission(usbDevice,
                                permissionIntent);
                        result = false;
                    }

                    return result;
                }
            }
        }

        return false;
    }

    /**
     * Splits deviceString with the product id placed at index 1 and the vendor id at index 0, so
     * "5_7" gives {7, 5}, matching the receiver's comparisons. If deviceString is null or not
     * numeric, the exception is caught and zeros are returned, which match no real device ids.
     */
    private int[] getVidPid() {
        int[] value = new int[2];
        try {
            String[] devices = deviceString.split("_");
            value[1] = Integer.parseInt(devices[0]);
            value[0] = Integer.parseInt(devices[1]);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /*
     * Different notifications from OS will be received here (USB attached, detached, permission responses...)
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // All three branches act only on the device whose ids match the stored key. A granted
        // permission closes the old port and reopens on a new thread, replaying the pending
        // request. Attach starts connect with the model's USB parameter, and detach closes the
        // port.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case ACTION_USB_PERMISSION:
                    boolean granted = intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) // User accepted our USB connection. Try to open the device as a serial port
                    {
                        UsbDevice intentDevice = (UsbDevice) (intent.getExtras()).get("device");
                        int[] value = getVidPid();
                        if (intentDevice.getVendorId() == value[0] && intentDevice.getProductId() == value[1]) {
                            destroy();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    boolean result = setDevice(deviceString);

                                    if (device != null && result) {
                                        connection = usbManager.openDevice(usbDevice);
                                        initSerialConnection();
                                        if (!json.isEmpty()) {
                                            processJson(json);
                                        }
                                    }
                                }
                            }).start();
                        }
                    } else // User denied the USB connection
                    {
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, ToastCompat.LENGTH_SHORT).show();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    UsbDevice intentDevice = (UsbDevice) (intent.getExtras()).get("device");
                    int[] value = getVidPid();
                    if (intentDevice.getVendorId() == value[0] && intentDevice.getProductId() == value[1]) {
                        connect(device.data.connectionParams.usb);
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // Usb device was disconnected
                    intentDevice = (UsbDevice) (intent.getExtras()).get("device");
                    value = getVidPid();
                    if (intentDevice.getVendorId() == value[0] && intentDevice.getProductId() == value[1]) {
                        destroy();
                    }
                    break;
            }
        }
    };

    /**
     * A request that arrives while another is running is ignored and gets no reply. When the port
     * is ready, a worker thread parses the JSON and dispatches on jsonBased.command; an unknown
     * command sends no result. When the port is not ready, isRunning is reset and a connect is
     * started, while json is kept so connect(String) can replay it after opening.
     */
    @Override
    public void processJson(String json) {
        log.debug("json: " + json);

        if (!this.isRunning) {
            this.isRunning = true;
            operation++;
            this.json = json;

            if (this.serialPort != null && this.serialPortConnected) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                CardPaymentRequest cardPaymentRequest = gson.fromJson(json, CardPaymentRequest.class);
                                JsonBased jsonBased = cardPaymentRequest.jsonBased;

                                switch (jsonBased.command) {
                                    case "cardPayment":
                                        purchase(cardPaymentRequest);
                                        break;
                                    case "cardRefund":
                                        refund(jsonBased.refundData);
                                        break;
                                    case "closeShift":
                                        closeShift(jsonBased.merchId);
                                        break;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                log.error(e.toString());
                                destroy();
                                isRunning = false;
                            }

                            // Runs after the try/catch, so queued frames, the pending request and
                            // the running flag are reset whether the command finished or threw.
                            clear();
                            JsonBasedUsbAdapter.this.json = "";
                            isRunning = false;
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error(e.toString());
                    destroy();
                    isRunning = false;
                }
            } else {
                isRunning = false;
                connect(device.data.connectionParams.usb);
            }
        }
    }

    /**
     * Sends the close-shift frame for the merchant id and waits for a reply. Success reports an
     * empty ResultData as JSON; an error reply reports its response code.
     */
    private void closeShift(String merchidx) {
        log.info("closeShift");

        String resultData = null;
        ResultData resultObject = new ResultData();

        try {
            write(jsonBasedUtils.closeShift(merchidx));
            read();
            Message message = jsonBasedUtils.getMessage(currentMessage);
            if (!isError(message)) {
                sendResult(RESULT_OK, gson.toJson(resultObject));
            } else {
                resultData = getResponseCode(message);
                sendResult(RESULT_ERROR, resultData);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            destroy();
        }
    }

    /**
     * For model a930 from the two listed manufacturers, the merchant id is blanked before sending,
     * and that blank value is also what is echoed back in merchIdx. Service messages are sent
     * during the wait except on model x990, which is checked case-insensitively.
     */
    private void purchase(CardPaymentRequest cardPaymentRequest) {
        log.info("purchase");

        String resultData = null;
        ResultData resultObject = new ResultData();

        try {
            if ((this.device.manufacturer.equals("pax") && this.device.model.equals("a930")) || this.device.manufacturer.equals("privatbank") && this.device.model.equals("a930")) {
                cardPaymentRequest.jsonBased.merchId = "";
            }

            write(jsonBasedUtils.purchase(cardPaymentRequest.cashless, cardPaymentRequest.jsonBased.merchId));
            if (!this.device.model.toLowerCase().equals("x990")) {
                sendServiceMessage();
            }

            read();

            Message message = jsonBasedUtils.getMessage(currentMessage);
            if (!isError(message)) {
                resultObject = jsonBasedUtils.getResultData(message);
                // Converts the request amount to minor units. Rounding absorbs floating error: 0.1
                // * 100.0 is 10.000000000000002, which rounds to 10.
                resultObject.setAmount((int) Math.round(cardPaymentRequest.cashless * 100.0));
                if (!StringUtils.isEmpty(resultObject.getReceipt())) {
                    // The receipt text is sent as UTF-8 Base64 with NO_WRAP, so it stays on one
                    // line inside the script string.
                    resultObject.setReceipt(Base64.encodeToString(resultObject.getReceipt().getBytes("UTF-8"), Base64.NO_WRAP));
                }
                resultObject.setMerchIdx(cardPaymentRequest.jsonBased.merchId);
                sendResult(RESULT_OK, gson.toJson(resultObject));
            } else {
                resultData = getResponseCode(message);
                sendResult(RESULT_ERROR, resultData);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            sendResult(RESULT_ERROR, "");
            destroy();
        }
    }

    /**
     * The refund amount arrives in minor units and is divided by 100 for the terminal, so 1250
     * becomes 12.5. The reply echoes the original minor-unit amount and the merchant id, which is
     * blanked for the same models as in purchase.
     */
    private void refund(RefundData refundData) {
        log.info("refund");

        String resultData = null;
        ResultData resultObject = new ResultData();

        try {
            if ((this.device.manufacturer.equals("pax") && this.device.model.equals("a930")) || this.device.manufacturer.equals("privatbank") && this.device.model.equals("a930")) {
                refundData.merchIdx = "";
            }

            write(jsonBasedUtils.refund((double) refundData.getAmount() / 100, refundData.getMerchIdx(), refundData.getRrn()));

            read();

            Message message = jsonBasedUtils.getMessage(currentMessage);
            if (!isError(message)) {
                resultObject = jsonBasedUtils.getResultData(message);
                resultObject.setAmount(refundData.getAmount());
                if (!StringUtils.isEmpty(resultObject.getReceipt())) {
                    resultObject.setReceipt(Base64.encodeToString(resultObject.getReceipt().getBytes("UTF-8"), Base64.NO_WRAP));
                }
                resultObject.setMerchIdx(refundData.getMerchIdx());
                sendResult(RESULT_OK, gson.toJson(resultObject));
            } else {
                resultData = getResponseCode(message);
                sendResult(RESULT_ERROR, resultData);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            sendResult(RESULT_ERROR, "");
            destroy();
        }
    }

    /**
     * Sends a service message every 1500 ms for as long as the current operation runs; the loop
     * ends once processJson clears isRunning after the operation finishes or a newer one starts.
     */
    private void sendServiceMessage() {
        // The first service message is written only after the first 1500 ms sleep, and a loop
        // notices the end of its request at most one sleep late.
        final int started = operation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning && operation == started) {
                    Utils.sleep(1500);
                    if (isRunning && operation == started) {
                        write(jsonBasedUtils.serviceMessage());
                    }
                }
            }
        }).start();

    }

    /**
     * Splits serial chunks into frames, where each frame ends with '}' followed by a zero byte,
     * and stores frames without the zero. A chunk that is exactly one frame is stored directly. A
     * chunk starting with '{' is scanned for terminators, and any tail after the last one becomes
     * buff and is parsed again. Other chunks are appended to buff and split once a chunk ends in
     * zero. For example, chunk {"m": has no terminator and is kept in buff; the next chunk 1}
     * followed by 0x00 joins it into the frame {"m":1}.
     */
    public synchronized void parseMes(byte[] bytes) {
        log.debug("parseMes()");
        try {
            String str  = null;
            try {
                str = new String(bytes, "UTF-8");
                // Drops the last character, normally the terminating zero, so a complete single
                // frame parses as JSON.
                str = StringUtils.chop(str);
            } catch (Exception e) {
                e.printStackTrace();
                log.warn("parseMes().1 " + e.toString());
                str = null;
            }

            log.debug("bytes[bytes.length - 1] " + bytes[bytes.length - 1]);
            log.debug("bytes[bytes.length - 1] == 0x00 " + (bytes[bytes.length - 1] == 0x00));

            if (Utils.isJson(str)) {
                log.debug("1");
                mesList.add(Arrays.copyOf(bytes, bytes.length - 1));
                buff = null;
                return;
            }

            int offset = 0;

            if (bytes[0] == '{') {
                log.debug("2");

                for (int i = 1; i < bytes.length; i++) {
                    if (bytes[i - 1] == '}' && bytes[i] == 0x00) {
                        mesList.add(Arrays.copyOfRange(bytes, offset, i));
                        offset = i + 1;
                    }
                }

                if (offset == 0) {
                    buff = bytes;
                    log.debug("2.1");
                    return;
                }

                if (bytes[bytes.length - 1] == 0x00) {
                    buff = null;
                    log.debug("2.2");
                    return;
                }

                buff = Arrays.copyOfRange(bytes, offset, bytes.length);
                log.debug("2.3");
                parseMes(buff);
                return;
            }

            if (bytes[bytes.length - 1] == 0x00) {
                log.debug("3");
                buff = Bytes.concat(buff, Arrays.copyOf(bytes, bytes.length));
                for (int i = 1; i < buff.length; i++) {
                    if (buff[i - 1] == '}' && buff[i] == 0x00) {
                        mesList.add(Arrays.copyOfRange(buff, offset, i));
                        offset = i + 1;
                    }
                }
                buff = null;
                return;
            }

            log.debug("4");
            buff = Bytes.concat(buff, Arrays.copyOf(bytes, bytes.length));

        } catch (Exception e) {
            e.printStackTrace();
            log.error("parseMes() - " + e.toString());
        }
    }

    /**
     * Runs on the serial library's reader thread. Data is ignored while no request is running, and
     * each chunk is parsed after a 20 ms pause.
     */
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            try {
                if (isRunning) {
                    log.debug("< " + Utils.bytesToHex(data));
                    Utils.sleep(20);
                    parseMes(data);
                }
            }catch (Exception e) {
                e.printStackTrace();
                log.error("onReceivedData() - " + e.toString());
            }
        }
    };

    /**
     * Polls every 20 ms for up to 120000 ms (two minutes) for the next unread frame. On timeout
     * currentMessage is left as it was. A frame that is found advances readCount, and isSMS may
     * read again, so currentMessage ends on the first frame that is not a service message.
     */
    private void read() {
        try {
            log.debug("read()");
            if (nextMessage() == null) {
                log.debug("waiting");
                int time = 0;
                while (nextMessage() == null && time < 120000) {
                    time += 20;
                    Utils.sleep(20);
                }
            }

            byte[] next = nextMessage();
            if (next != null) {
                currentMessage = next;
                log.info("<< " + Utils.bytesToHex(currentMessage));
                readCount++;
                isSMS();
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            destroy();
        }
    }

    /**
     * Synchronized on the same monitor as parseMes and the list clearing in clear, so the list is
     * not read while it is being appended.
     */
    private synchronized byte[] nextMessage() {
        return readCount < mesList.size() ? mesList.get(readCount) : null;
    }

    /**
     * Forwards any LastStatMsgCode other than "0" from a ServiceMessage frame as a status result.
     * It then recurses into read, which starts a fresh two-minute wait, to skip to the actual
     * reply.
     */
    private void isSMS() {
        Message message = jsonBasedUtils.getMessage(currentMessage);
        if (message.method.equals("ServiceMessage")) {
            String statusCode = message.params.LastStatMsgCode;
            if (statusCode != null) {
                if (!statusCode.equals("0")) {
                    sendResult(RESULT_STATUS, statusCode);
                }
            }
            read();
        }
    }

    /**
     * A frame that could not be decoded counts as an error.
     */
    private boolean isError(Message message) {
        if (message == null) {
            return true;
        }
        return message.error;
    }

    /**
     * Returns an empty code when there is no message or no params, so sendResult still gets a
     * string.
     */
    private String getResponseCode(Message message) {
        if (message == null) {
            return "";
        }

        if (message.params == null) {
            return "";
        }

        return message.params.responseCode;
    }

    /**
     * Write failures, such as a null serialPort, are only printed, so the caller still goes on to
     * read and waits for the timeout.
     */
    public void write(byte[] bytes) {
        try {
            log.info(">> " + Utils.bytesToHex(bytes));
            this.serialPort.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-byte variant of write; failures are likewise printed and swallowed.
     */
    public void write(byte b) {
        try {
            log.info(">> " + String.format("%02X", b));
            this.serialPort.write(new byte[]{b});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets per-operation state; buff becomes an empty array.
     */
    public void clear() {
        log.debug("clear");
        try {
            // Takes the same monitor as parseMes and nextMessage, so the list is not cleared in
            // the middle of a parse.
            synchronized (this) {
                mesList.clear();
            }
            buff = new byte[0];
            currentMessage = null;
            readCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the queued state, then closes the port and drops serialPortConnected, so the next
     * processJson takes the reconnect path.
     */
    @Override
    public void destroy() {
        log.debug("destroy");
        try {
            clear();
            if (this.serialPort != null) {
                this.serialPort.close();
                this.serialPortConnected = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            clear();
        }
    }

    private void sendResult(int type, String message) {
        log.info("sendResult: " + type);
        // Escape the value so it stays inside the single-quoted JavaScript string literal
        String escaped = message == null ? null : message.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // A type other than the three constants sends nothing. A null message becomes the text
        // null inside the quotes, and it's is sent as it\'s.
        switch (type) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.windows_jsonbased_privatbank_com.success('" + escaped + "');");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.windows_jsonbased_privatbank_com.error('" + escaped + "');");
                break;
            case RESULT_STATUS:
                webViewSender.sendResult("app.banking.protocols.windows_jsonbased_privatbank_com.statuscode('" + escaped + "');");
                break;
        }
    }
}
