/*
 * Drives a Verifone card terminal over a USB serial link and reports results to a web view as
 * JavaScript calls. It finds the device by a "PID_VID" string, asks for USB permission if needed,
 * and opens the port at 9600 baud, 8N1. Commands arrive as JSON in processJson and run on their
 * own thread, which writes a request and then blocks in read(). The serial read callback fills
 * mesList by cutting incoming bytes into messages that end in '}' followed by a zero byte. The
 * command thread, the keep-alive thread and the callback share isRunning, operation, mesList, buff
 * and readCount, and clear() resets them after every command.
 */
package pro.renbevia.module.banking.verifone;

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
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.google.common.primitives.Bytes;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.RefundData;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.ResultData;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.Verifone;
import pro.renbevia.module.banking.verifone.model.verifonePrivatbank.Message;
import pro.renbevia.utils.Utils;

public class VerifonePrivatBankComAdapter {
    Logger log = LoggerFactory.getLogger(VerifonePrivatBankComAdapter.class);
    private Activity activity;
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;
    private PendingIntent permissionIntent;
    private VerifonePrivatBankUtils verifoneUtils;
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.VerifoneComAdapter.USB_PERMISSION";
    private boolean serialPortConnected;
    /**
     * Message most recently taken by read(); the command methods parse it after read() returns,
     * and it is null after clear().
     */
    private byte[] mes = null;
    private static Gson gson = new Gson();
    private WebViewSender webViewSender = null;
    /**
     * True while a command thread is active: processJson drops new requests while it is set, and
     * mCallback discards incoming bytes while it is false.
     */
    private volatile boolean isRunning = false;
    /**
     * Incremented once per accepted command; sendServiceMessage compares against it so an older
     * keep-alive loop stops as soon as a newer command starts.
     */
    private volatile int operation = 0;
    private String deviceString;
    private InitComponents.Verifone verifone = null;
    /**
     * Pending request text; it is kept when the port is not ready so connect or the permission
     * receiver can replay it once the port opens, and reset to "" after a command finishes.
     */
    private String json = "";
    /**
     * Bytes of a message whose '}' plus zero terminator has not arrived yet, carried between
     * callback chunks.
     */
    private byte[] buff = null;
    /**
     * Complete messages in arrival order; readCount is the index of the next one read() returns,
     * so entries are consumed by index, not removed, until clear().
     */
    private ArrayList<byte[]> mesList = new ArrayList<>();
    private int readCount = 0;

    /**
     * These codes select the JavaScript function that sendResult calls: success, error or
     * statuscode.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_STATUS = 2;


    /**
     * permissionIntent carries ACTION_USB_PERMISSION, so the system's answer to requestPermission
     * reaches usbReceiver, which is also registered for attach and detach events.
     */
    public VerifonePrivatBankComAdapter(Activity activity, WebViewSender webViewSender, InitComponents.Verifone verifone) {
        log.debug("VerifonePBComAdapter()");
        this.activity = activity;
        this.webViewSender = webViewSender;
        this.verifone = verifone;
        verifoneUtils = new VerifonePrivatBankUtils();
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
        activity.registerReceiver(this.usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        activity.registerReceiver(this.usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        activity.registerReceiver(this.usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    public void connect(final String deviceString) {
        log.debug("connect() " + deviceString);
        this.deviceString = deviceString;
        // Runs off the caller's thread. If setDevice returned false because it only requested
        // permission, this thread ends and the permission branch of usbReceiver finishes the
        // connection.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean b = setDevice(deviceString);
                if (device != null && b) {
                    try {
                        connection = usbManager.openDevice(device);
                        initSerialConnection();
                        // Replays a request that processJson stored while the port was closed.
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
     * request.
     */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean b = setDevice(deviceString);
                if (device != null && b) {
                    try {
                        connection = usbManager.openDevice(device);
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
     * Port settings are fixed at 9600 baud, 8 data bits, 1 stop bit, no parity and no flow
     * control. The read callback is registered before the port is marked connected. If open()
     * fails, the flag stays false and the next processJson calls connect again.
     */
    private void initSerialConnection() {
        log.debug("initSerialConnection()");
        try {
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort.open()) {
                serialPort.setBaudRate(9600); //for verifone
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
     * @param deviceString - должно быть в формате "%d_%d" PID_VID (Product Id_Vendors Id)
     */

    private boolean setDevice(String deviceString) {
        // Builds each key product id first, so PID 4660 and VID 4369 give "4660_4369". Returns
        // true only when a match is found and permission is already held. A match without
        // permission stores the device, requests permission and returns false. No match returns
        // false and leaves this.device unchanged.
        log.debug("setDevice() " + deviceString);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.size() > 0) {
            for (UsbDevice device : deviceList.values()) {
                String deviceId = device.getProductId() + "_" + device.getVendorId();
                if (deviceId.equals(deviceString)) {
                    this.device = device;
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

    /**
     * Permission granted for the configured device closes any old port and reconnects on a new
     * thread, replaying any pending request. A denial shows a toast. Attaching the configured
     * device triggers connect, and detaching it closes the port.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        UsbDevice device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                        final int[] vidPid = getVidPid();
                        // Compares against the configured ids so permission and hot-plug events
                        // for other USB devices are ignored.
                        if (device.getVendorId() == vidPid[0] && device.getProductId() == vidPid[1]) {
                            destroy();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean b = setDevice(deviceString);
                                    if (VerifonePrivatBankComAdapter.this.device != null && b) {
                                        connection = usbManager.openDevice(VerifonePrivatBankComAdapter.this.device);
                                        initSerialConnection();
                                        if (!json.isEmpty()) {
                                            processJson(json);
                                        }
                                    }
                                }
                            }).start();
                        }
                    } else {
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    UsbDevice device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    final int[] vidPid = getVidPid();
                    if (device.getVendorId() == vidPid[0] && device.getProductId() == vidPid[1]) {
                        connect(verifone.device);
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    final int[] vidPidDetached = getVidPid();
                    if (device.getVendorId() == vidPidDetached[0] && device.getProductId() == vidPidDetached[1]) {
                        destroy();
                    }
                    break;
            }
        }
    };

    /**
     * Splits "PID_VID" and returns the two ids swapped, as {VID, PID}; for example "4660_4369"
     * gives {4369, 4660}. Any entry that fails to parse, or a null deviceString, leaves the
     * remaining values at 0.
     */
    private int[] getVidPid() {
        int[] vidPid = new int[2];
        try {
            String[] vps = deviceString.split("_");
            vidPid[1] = Integer.parseInt(vps[0]);
            vidPid[0] = Integer.parseInt(vps[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vidPid;
    }

    /**
     * Together, synchronized and the isRunning check mean a request that arrives while another
     * runs is dropped, not queued. If the port is not ready, the request is stored, isRunning is
     * cleared and connect is called; the connect thread then calls processJson again with the
     * stored request.
     */
    public synchronized void processJson(String json) {
        log.debug("json: " + json);

        if (isRunning) {
            return;
        }
        isRunning = true;
        // Increments before starting, so the keep-alive loop of the previous command sees a
        // different value and exits.
        operation++;
        this.json = json;
        if (serialPort != null && serialPortConnected) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CardPaymentRequest c = gson.fromJson(json, CardPaymentRequest.class);
                            Verifone v = c.verifone;
                            // An unrecognised command sends no result, but state is still cleared
                            // below.
                            switch (v.command) {
                                case "cardPayment":
                                    purchase(c);
                                    break;
                                case "cardRefund":
                                    refund(v.refundData);
                                    break;
                                case "closeShift":
                                    closeShift(v.merchId);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendResult(RESULT_ERROR, "");
                            destroy();
                            isRunning = false;
                        }
                        // Runs after every command, including failed ones, so leftover messages
                        // from one command never reach the next.
                        clear();
                        VerifonePrivatBankComAdapter.this.json = "";
                        isRunning = false;
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                destroy();
                isRunning = false;
            }
        } else {
            isRunning = false;
            connect(verifone.device);
        }
    }

    /**
     * Reports only an error response; a successful close sends nothing, and exceptions are only
     * logged.
     */
    private void closeShift(int merchId) {
        log.info("closeShift");
        try {
            write(verifoneUtils.closeShift(merchId));
            read();
            Message resp = verifoneUtils.getMessage(mes);
            if (isError(resp)) {
                sendResult(RESULT_ERROR, getResponseCode(resp)); // отправляем код ошибки
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For every model except x990 (compared in lower case), a keep-alive thread starts before the
     * blocking read. On success the receipt is Base64-encoded from its UTF-8 bytes without line
     * wraps so it fits in one JavaScript string, and the request's merchant index is copied into
     * the result.
     */
    private void purchase(CardPaymentRequest c) {
        log.info("purchase");
        ResultData rd = new ResultData();
        Message resp;
        try {
            write(verifoneUtils.purchase(c.cashless, verifone.currency, c.verifone.merchId));
            if (!verifone.model.toLowerCase().equals("x990")) {
                sendServiceMessage();
            }
            read();
            resp = verifoneUtils.getMessage(mes);
            if (!isError(resp)) {
                rd = verifoneUtils.getResultData(resp);
                String receipt = rd.getReceipt();
                String s = Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.NO_WRAP);
                rd.setReceipt(s);
                rd.setMerchIdx(c.verifone.merchId);
                sendResult(RESULT_OK,gson.toJson(rd));
            } else {
                sendResult(RESULT_ERROR, getResponseCode(resp)); // отправляем код ошибки
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(RESULT_ERROR,""); // отправляем ошибку
            destroy();
        }
    }

    private void refund(RefundData refundData) {
        log.info("refund");
        ResultData rd = new ResultData();
        try {
            // The amount is divided by 100, so 1250 becomes 12.5 before it reaches the refund
            // builder.
            double a = refundData.getAmount() / 100.00;
            write(verifoneUtils.refund(
                    a,
                    verifone.currency,
                    refundData.getMerchIdx(),
                    refundData.getRrn())
            );
            read();
            Message resp = verifoneUtils.getMessage(mes);
            if (!isError(resp)) {
                rd = verifoneUtils.getResultData(resp);
                String receipt = rd.getReceipt();
                String s = Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.NO_WRAP);
                rd.setReceipt(s);
                rd.setMerchIdx(refundData.getMerchIdx());
                sendResult(RESULT_OK, gson.toJson(rd));
            } else {
                sendResult(RESULT_ERROR, getResponseCode(resp)); // отправляем код ошибки
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(RESULT_ERROR,""); // отправляем ошибку
            destroy();
        }

    }

    /**
     * Captures the current operation value. Every 1.5 seconds it writes a service message while
     * that same command is still running. It checks again after sleeping so nothing is written
     * once the command has ended or a newer one has started.
     */
    private void sendServiceMessage() {
        final int started = operation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning && operation == started) {
                    Utils.sleep(1500);
                    if (!isRunning || operation != started) {
                        break;
                    }
                    write(verifoneUtils.serviceMessage());
                }
            }
        }).start();
    }

    /**
     * A chunk whose text, minus its last character, passes Utils.isJson is stored minus its final
     * byte. A chunk starting with '{' is scanned for '}' followed by zero, and each span before
     * that zero becomes a message. Any other chunk is appended to buff, and buff is scanned once
     * the chunk ends in zero. For example, if neither piece passes the JSON check, "{a}\0{b"
     * yields "{a}", and "{b" is kept in buff.
     */
    private void parseMes(byte[] data) {
        try {
            if (Utils.isJson(StringUtils.chop(new String(data, "UTF-8")))) {
                mesList.add(Arrays.copyOf(data, data.length - 1));
                System.out.println(Utils.bytesToHex(Arrays.copyOf(data, data.length - 1)));
                buff = null;
                return;
            }
            int start = 0;
            if (data[0] == '{') {
                for (int i = 1; i < data.length; i++) {
                    if (data[i - 1] == '}' && data[i] == 0) {
                        mesList.add(Arrays.copyOfRange(data, start, i));
                        start = i + 1;
                    }
                }
                // No terminator in a chunk that starts with '{' means the whole chunk is the start
                // of a message still arriving.
                if (start == 0) {
                    buff = data;
                    return;
                } else if (data[data.length - 1] != 0) {
                    buff = Arrays.copyOfRange(data, start, data.length);
                    // Reparses the unterminated tail so that a tail containing no terminator ends
                    // up stored in buff.
                    parseMes(buff);
                } else {
                    buff = null;
                }
            } else {
                if (data[data.length - 1] == 0) {
                    // Relies on buff being non-null here. clear() sets it to an empty array, so a
                    // continuation after clear concatenates cleanly.
                    buff = Bytes.concat(buff, Arrays.copyOf(data, data.length));
                    for (int i = 1; i < buff.length; i++) {
                        if (buff[i - 1] == '}' && buff[i] == 0) {
                            mesList.add(Arrays.copyOfRange(buff, start, i));
                            start = i + 1;
                        }
                    }
                    buff = null;
                    return;
                } else {
                    buff = Bytes.concat(buff, Arrays.copyOf(data, data.length));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls every 20 ms until mesList has an entry at readCount, for at most 120000 ms of sleep,
     * about two minutes. On timeout it returns with mes unchanged. After taking a message it calls
     * isSMS, which reads again when the message is a service message, so callers normally receive
     * the next non-service reply.
     */
    private void read() {
        try {
            log.debug("read()");
            if (mesList.isEmpty() || readCount >= mesList.size()) {
                log.debug("waiting");
                for (int i = 0; mesList.size() <= readCount && i < 120000; i = i + 20) {
                    Utils.sleep(20);
                }
            }
            if (mesList.isEmpty() || readCount >= mesList.size()) {
                return;
            }
            mes = mesList.get(readCount);
            log.info("<< " + Utils.bytesToHex(mes));
            readCount++;
            isSMS();
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    /**
     * Forwards a non-null LastStatMsgCode other than "0" as a status update, then keeps reading.
     * Any other method returns at once and leaves mes for the caller.
     */
    private void isSMS() {
        Message resp = verifoneUtils.getMessage(mes);
        if (!resp.method.equals("ServiceMessage")) {
            return;
        }
        String s = resp.params.LastStatMsgCode;
        if (s != null && !s.equals("0")) {
            sendResult(RESULT_STATUS, s);
        }

        read();
    }


    /**
     * Runs on the serial library's reader thread. Bytes that arrive between commands are dropped,
     * so stray terminator output never fills mesList.
     */
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            try {
                if (!isRunning) {
                    return;
                }
                log.debug("< " + Utils.bytesToHex(data));
                parseMes(data);
            } catch (Exception e) {
                e.printStackTrace();
                log.debug(e.toString());
            }
        }

    };

    /**
     * A missing message counts as an error.
     */
    private boolean isError(Message mes) {
        if (mes == null) return true;
        return mes.error;
    }

    /**
     * Returns an empty string when the message or its params are missing, so the error callback
     * still receives a string.
     */
    private String getResponseCode(Message mes) {
        if (mes == null) return "";
        if (mes.params == null) return "";
        return mes.params.responseCode;
    }

    /**
     * Write failures are only logged; the caller then waits in read() until a reply arrives or the
     * timeout passes.
     */
    public void write(byte[] data) {
        try {
            log.info(">> " + Utils.bytesToHex(data));
            serialPort.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void write(byte b) {
        try {
            log.info(">> " + String.format("%02X", b));
            serialPort.write(new byte[]{b});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets buff to an empty array rather than null so the next continuation chunk can be
     * concatenated.
     */
    public void clear() {
        log.debug("clear");
        try {
            mesList.clear();
            buff = new byte[0];
            mes = null;
            readCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing serialPortConnected makes the next processJson reconnect. The device and connection
     * fields are kept, and setDevice reassigns them.
     */
    public void destroy() {
        log.debug("destroy");
        try {
            clear();
            if (serialPort != null) {
                serialPort.close();
                serialPortConnected = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            clear();

        }
    }

    private void sendResult(int result_code, String mes) {
        log.info("sendResult: " + result_code);
        // escape for the single-quoted JavaScript string literal
        if (mes != null) {
            // Backslashes are doubled before quotes are escaped. In the reverse order, the
            // backslash added before a quote would be doubled too, turning \' into \\' and ending
            // the string early. For example, it's becomes it\'s.
            mes = mes.replace("\\", "\\\\").replace("'", "\\'");
        }
        String str;
        // Builds a call such as app.banking.protocols.android_verifone_usb.error('05');. A null
        // message is inserted as the text null, and an unknown code sends nothing.
        switch (result_code) {
            case RESULT_ERROR:
                str = "error";
                webViewSender.sendResult("app.banking.protocols.android_verifone_usb." + str + "('" + mes + "');");
                break;
            case RESULT_OK:
                str = "success";
                webViewSender.sendResult("app.banking.protocols.android_verifone_usb." + str + "('" + mes + "');");
                break;
            case RESULT_STATUS:
                str = "statuscode";
                webViewSender.sendResult("app.banking.protocols.android_verifone_usb." + str + "('" + mes + "');");
                break;
        }

    }
}
