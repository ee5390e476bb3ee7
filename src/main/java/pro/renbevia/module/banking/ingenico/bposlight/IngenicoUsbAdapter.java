/*
 * Drives a card payment terminal over a USB serial link at 9600 baud, 8 data bits, 1 stop bit, no
 * parity. It finds the USB device whose "productId_vendorId" string matches the configured one,
 * opens it and registers a read callback. A JSON request from the web view is parsed on a worker
 * thread and sent to purchase, void or close-shift; each writes a command, reads the terminal's
 * ACK, NAK or EOT reply, retries through isSuccess, then reads a result frame. Incoming chunks
 * arrive on the serial library's callback and readMes splits them into single control bytes and
 * whole 0x02-led frames in mesList. read() consumes those in order, with readCount as its cursor.
 * Outcomes go back to the web view as JavaScript success, error or status calls; clear() resets
 * state after each request, and USB broadcasts trigger reconnect or teardown.
 */
package pro.renbevia.module.banking.ingenico.bposlight;

import android.app.Activity;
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
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.drakeet.support.toast.ToastCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bposlight.Ingenico;
import pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.ResultData;
import pro.renbevia.utils.Utils;

public class IngenicoUsbAdapter {

    Logger log = LoggerFactory.getLogger(IngenicoUsbAdapter.class);

    private static final String TAG = "IngenicoComAdapter";
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.IngenicoComAdapter.USB_PERMISSION";
    /**
     * ASCII control bytes. isSuccess treats ACK as acceptance, resends up to 5 times after EOT and
     * up to 3 times after NAK, and readMes stores each as its own one-byte message.
     */
    private static final byte ACK = (byte)6;
    private static final byte EOT = (byte)4;
    private static final byte NAK = (byte)21;
    /**
     * Result kinds that sendResult maps to the success, error and status JavaScript callbacks.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_STATUS = 2;
    private static Gson gson = new Gson();

    /**
     * Digit table for bytesToHex, which is only used to log traffic.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Becomes true only after the port opens and the read callback is registered. processJson,
     * readMes and the permission handler check it before touching the port.
     */
    private boolean serialPortConnected;

    private Activity activity;

    private String deviceString;
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;
    private PendingIntent permissionIntent;

    /**
     * The chunk readMes is parsing right now; it is nulled once the chunk has been filed.
     */
    private byte[] buff = null;
    /**
     * The message most recently taken by read(). isSuccess and the IngenicoUtils result parsers
     * inspect it, so each read() must precede the check that depends on it.
     */
    private byte[] mes = null;
    private WebViewSender webViewSender = null;
    /**
     * Lets only one request run at a time. The read callback also ignores incoming data while this
     * is false, so bytes arriving between requests are dropped.
     */
    private volatile boolean isRunning = false;
    private InitComponents.Ingenico ingenico = null;
    /**
     * The last accepted request, kept so the permission handler can replay it after a reconnect.
     * clear() and the not-connected path set it to null.
     */
    private String json = "";
    private final IngenicoUtils ingenicoUtils = new IngenicoUtils();
    /**
     * Complete messages in arrival order, filled by readMes on the serial thread and indexed by
     * read() through readCount.
     */
    private ArrayList<byte[]> mesList = new ArrayList<>();
    /**
     * Fragments of a frame whose declared length has not yet arrived. readMes concatenates them
     * until the frame is whole.
     */
    private ArrayList<byte[]> mesPartsList = new ArrayList<>();
    /**
     * Index of the next unread entry in mesList. Only read() advances it and only clear() resets
     * it to 0.
     */
    private volatile int readCount = 0;

    /**
     * Registers one receiver for permission, attach and detach broadcasts, then starts connecting
     * at once. ingenico.device must use the "productId_vendorId" form that setDevice builds.
     */
    public IngenicoUsbAdapter(Activity context, WebViewSender webViewSender, InitComponents.Ingenico ingenico) {

        this.activity = context;
        this.webViewSender = webViewSender;
        this.ingenico = ingenico;

        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        // The broadcast comes back with ACTION_USB_PERMISSION, which lets usbReceiver learn the
        // user's answer and reconnect.
        permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
        activity.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        connect(ingenico.device);
    }

    /**
     * Runs on a new thread so USB enumeration stays off the caller's thread. If permission is
     * still missing, setDevice returns false and nothing is opened here; the permission broadcast
     * then finishes the connection.
     */
    public void connect(final String deviceString) {
        log.debug("connect() " + deviceString);

        this.deviceString = deviceString;
        new Thread(new Runnable() {
            public void run() {
                boolean result = setDevice(deviceString);
                if (device != null && result) {
                    connection = usbManager.openDevice(device);
                    initSerialConnection();
                }
            }
        }).start();
    }

    /**
     * Same as connect, but waits 22 seconds between opening the device and configuring the serial
     * port. It is used only when the device is attached.
     */
    public void connectSleep(final String deviceString) {
        log.debug("connect() " + deviceString);

        this.deviceString = deviceString;
        new Thread(new Runnable() {
            public void run() {
                boolean result = setDevice(deviceString);
                if (device != null && result) {
                    connection = usbManager.openDevice(device);
                    Utils.sleep(22000);
                    initSerialConnection();
                }
            }
        }).start();
    }

    /**
     * Any exception is only printed and leaves serialPortConnected unchanged. If open() fails, the
     * raw connection is closed and the flag cleared, so processJson will report an error and call
     * connect again.
     */
    private void initSerialConnection() {
        log.debug("initSerialConnection()");
        try {
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort.open()) {
                serialPort.setBaudRate(9600);
                serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                // From here on, every incoming chunk is delivered asynchronously to mCallback and
                // then to readMes.
                serialPort.read(mCallback);
                serialPortConnected = true;
            } else {
                serialPortConnected = false;
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    log.debug("ACTION_USB_PERMISSION");
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        UsbDevice connectedDevice = (UsbDevice) intent.getExtras().get("device");
                        int[] vendor = getVidPid();
                        // getVidPid returns {vendor, product}. Broadcasts for any other USB device
                        // are ignored.
                        if (connectedDevice.getVendorId() == vendor[0] && connectedDevice.getProductId() == vendor[1]) {
                            if (!serialPortConnected) {
                                log.debug("ACTION_USB_PERMISSION reconnect");
                                boolean result = setDevice(deviceString);
                                if (device != null && result) {
                                    connection = usbManager.openDevice(device);
                                    initSerialConnection();
                                    // Replays the stored request after reconnecting; processJson
                                    // ignores it if a request is already running.
                                    if (json != null && !json.isEmpty()) {
                                        processJson(json);
                                    }
                                }
                            }
                        }
                    } else {
                        ToastCompat
                                .makeText(context, R.string.permission_denied_for_device, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    log.debug("ACTION_USB_DEVICE_ATTACHED");
                    UsbDevice connectedDevice = (UsbDevice) intent.getExtras().get("device");
                    int[] vendor = getVidPid();

                    // On attach of the configured device, connection is retried with the delayed
                    // variant.
                    if (connectedDevice.getVendorId() == vendor[0] && connectedDevice.getProductId() == vendor[1]) {
                        connectSleep(ingenico.device);
                    }

                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    log.debug("ACTION_USB_DEVICE_DETACHED");
                    connectedDevice = (UsbDevice) intent.getExtras().get("device");
                    vendor = getVidPid();

                    // On detach, destroy clears buffers and closes the port, so the next
                    // processJson call reports an error and reconnects.
                    if (connectedDevice.getVendorId() == vendor[0] && connectedDevice.getProductId() == vendor[1]) {
                        destroy();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds a key per attached device as productId + "_" + vendorId; for example product 60 and
     * vendor 1155 give "60_1155". device is set on a match even if permission is missing.
     * requestPermission returns at once, so the hasPermission check right after it usually still
     * reports false.
     */
    private boolean setDevice(String deviceString) {
        log.debug("setDevice() " + deviceString);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.size() > 0) {
            for (UsbDevice usbDevice : deviceList.values()) {
                String deviceTmp = usbDevice.getProductId() + "_" + usbDevice.getVendorId();
                if (deviceTmp.equals(deviceString)) {
                    device = usbDevice;
                    if (!usbManager.hasPermission(device)) {
                        usbManager.requestPermission(device, permissionIntent);
                        return usbManager.hasPermission(device);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses deviceString in reverse order into {vendor, product}; for example "60_1155" gives
     * {1155, 60}. On a malformed or null string the exception is printed and the unparsed slots
     * stay 0.
     */
    private int[] getVidPid() {
        int[] result = new int[2];
        try {
            String[] dev = deviceString.split("_");
            result[1] = Integer.parseInt(dev[0]);
            result[0] = Integer.parseInt(dev[1]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }


    /**
     * Requests that arrive while one is running, or null input, are silently ignored. If the port
     * is not ready, it reports an error at once and starts a reconnect instead of queuing the
     * request.
     */
    public void processJson(final String json) {
        log.debug("json: " + json);

        if (!isRunning && json != null) {
            isRunning = true;
            this.json = json;
            if (serialPort != null && serialPortConnected) {
                try {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                CardPaymentRequest cardPaymentRequest = gson.fromJson(json, CardPaymentRequest.class);
                                Ingenico iBposLight = cardPaymentRequest.ingenico_bposlight;
                                // Unknown commands do nothing, but the request is still cleared
                                // and isRunning reset below.
                                switch (iBposLight.command) {
                                    case "cardPayment":
                                        purchase(cardPaymentRequest);
                                        break;
                                    case "cardVoid":
                                        // The invoice is parsed as an int. A non-numeric invoice
                                        // throws, and the catch below then reports an error and
                                        // closes the port.
                                        Void(Integer.parseInt(iBposLight.refundData.getInvoice()), iBposLight.refundData.getMerchantID());
                                        break;
                                    case "closeShift":
                                        closeShift(iBposLight.merchantID);
                                        break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                sendResult(RESULT_ERROR, "");
                                destroy();
                                isRunning = false;
                            }
                            // Resets mesList and readCount, so the next request's first read()
                            // starts at index 0.
                            clear();
                            isRunning = false;
                        }
                    }).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    destroy();
                    isRunning = false;
                }
            } else {
                isRunning = false;
                this.json = null;
                sendResult(RESULT_ERROR, "");
                connect(ingenico.device);
            }
        }

    }

    /**
     * The first read() takes the terminal's reply to the command and isSuccess handles the
     * retries. The second read() takes the result frame, where code 0 means success; a non-zero
     * code is reported with an empty payload.
     */
    private void closeShift(String merchantId) {
        log.debug("closeShift");
        try {
            byte[] closeShiftCmd = ingenicoUtils.closeShift(merchantId);
            write(closeShiftCmd);
            read();
            if (isSuccess(closeShiftCmd)) {
                sendResult(RESULT_STATUS, "Banking Close Shift");
                read();
                int cmd = ingenicoUtils.getResultCode(mes);
                if (cmd == 0) {
                    log.debug("closeShift was finished");
                    sendResult(RESULT_OK, "");
                } else {
                    sendResult(RESULT_ERROR, "");
                }
            } else {
                sendResult(RESULT_ERROR, "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sendResult(RESULT_ERROR, "");
        }
    }

    /**
     * The amount is sent in minor units. Math.round rather than a cast matters when the product
     * lands just below a whole number: 1998.9999999999998 rounds to 1999, while a cast would give
     * 1998.
     */
    private void purchase(CardPaymentRequest cardPaymentRequest) {
        log.debug("purchase");
        ResultData resultData = new ResultData();
        try {
            byte[] purchase = ingenicoUtils.purchase((int) Math.round(cardPaymentRequest.cashless * 100.0), ingenico.currency, cardPaymentRequest.ingenico_bposlight.merchantID);
            write(purchase);
            read();
            if (isSuccess(purchase)) {
                sendResult(RESULT_STATUS, "Banking Payment");
                read();
                int cmd = ingenicoUtils.getResultCode(mes);
                if (cmd == 0) {
                    // getInvoice returns -1 when no invoice can be taken from the result frame,
                    // and that is reported as an error.
                    int invoice = ingenicoUtils.getInvoice(mes);
                    if (invoice != -1) {
                        resultData = ingenicoUtils.getResultData(mes);
                        resultData.setInvoice(String.valueOf(invoice));
                        resultData.setAmount((int) Math.round(cardPaymentRequest.cashless * 100.0));
                        // The single ACK acknowledges the result frame. The confirm command for
                        // the same invoice then needs its own ACK before success is reported with
                        // the card result JSON.
                        write(ACK); //send last confirmation

                        byte[] confirm = ingenicoUtils.confirm(invoice);
                        write(confirm);
                        read();
                        if (isSuccess(confirm)) {
                            log.debug("purchase was finished");
                            sendResult(RESULT_OK, gson.toJson(resultData));
                        } else {
                            sendResult(RESULT_ERROR, "");
                        }
                    } else {
                        sendResult(RESULT_ERROR, "");
                    }
                } else {
                    // A non-zero terminal result code is passed to the web view as the error
                    // payload.
                    sendResult(RESULT_ERROR, String.valueOf(cmd));
                }
            } else {
                sendResult(RESULT_ERROR, "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sendResult(RESULT_ERROR, "");
        }
    }

    /**
     * Same exchange as closeShift, built from the invoice and merchant ID of the original payment.
     * A non-zero result code is passed on in the error.
     */
    private void Void(int invoice, String merchantID) {
        log.debug("Void");
        try {
            byte[] refund = ingenicoUtils.Void(invoice, merchantID);
            write(refund);
            read();
            if (isSuccess(refund)) {
                sendResult(RESULT_STATUS, "Banking Cancel");
                read();
                int cmd = ingenicoUtils.getResultCode(mes);
                if (cmd == 0) {
                    log.debug("void was finished");
                    sendResult(RESULT_OK, "");
                } else {
                    sendResult(RESULT_ERROR, String.valueOf(cmd));
                }
            } else {
                sendResult(RESULT_ERROR, "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sendResult(RESULT_ERROR, "");
        }
    }

    /**
     * Called on the serial library's thread, concurrently with the request thread that polls in
     * read().
     */
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            if (isRunning) {
                readMes(data);
            }
        }
    };

    /**
     * Synchronized with mesCount, mesAt and clear, so the polling thread never sees mesList
     * half-updated. Any exception closes the port through destroy.
     */
    private synchronized void readMes(byte[] mes) {
        log.debug("readMes()");
        try {

            if (!serialPortConnected) {
                log.debug("serialPort is closed");
                return;
            }

            this.buff = mes;
            if (this.buff != null && this.buff.length > 0) {
                log.debug("< " + bytesToHex(this.buff));
                // A chunk without a leading 0x02 that contains a control byte, while no frame is
                // pending, is filed as control bytes only. When both are present, ACK takes
                // precedence and other bytes in the chunk are discarded.
                if (this.buff[0] != 0x02 && mesPartsList.isEmpty() && (Bytes.contains(this.buff, ACK) || Bytes.contains(this.buff, NAK) || Bytes.contains(this.buff, EOT))) {
                    int index = Bytes.indexOf(this.buff, ACK);
                    if (index == -1) {
                        index = Bytes.indexOf(this.buff, NAK);
                        if (index != -1) {
                            mesList.add(new byte[]{this.buff[index]});
                        }
                        index = Bytes.indexOf(this.buff, EOT);
                        if (index != -1) {
                            // An EOT is not added twice in a row. A NAK stored just above is not
                            // EOT, so a chunk with both yields two entries.
                            if(mesList.size() > 0 && !Bytes.contains(mesList.get(mesList.size() - 1), EOT))
                                mesList.add(new byte[] { this.buff[index] });
                            if(mesList.size() == 0)
                                mesList.add(new byte[] { this.buff[index] });
                        }

                    } else {
                        mesList.add(new byte[]{this.buff[index]});
                    }
                } else {
                    short mesLen = 0;
                    // A chunk starting with 0x02 is whole when its declared length is over 3 and
                    // at most the chunk length minus 4; for example a 20-byte chunk passes for
                    // lengths 4 to 16. Otherwise it becomes the first fragment.
                    if (buff[0] == 0x02) {
                        mesLen = ingenicoUtils.getMessageLength(buff);
                        if (buff[this.buff.length - 1] != ACK && buff[this.buff.length - 1] != NAK) {
                            if (mesLen > 3 && mesLen <= this.buff.length - 4) {
                                mesList.add(this.buff);
                            } else {
                                mesPartsList.add(this.buff);
                            }
                        } else {
                            // A frame with a trailing ACK or NAK is stored as two entries, the
                            // frame first, without the length check.
                            mesList.add(Arrays.copyOfRange(this.buff, 0, this.buff.length - 1));
                            mesList.add(new byte[]{this.buff[this.buff.length - 1]});
                        }
                    } else {
                        // Fragments are concatenated in order. Once complete, only the first
                        // mesLen + 4 bytes are kept; with mesLen 30 and 36 bytes gathered, 34 are
                        // stored and 2 dropped.
                        mesPartsList.add(this.buff);
                        byte[] mesParts = new byte[] {};
                        for (int i = 0; i < mesPartsList.size(); i++) {
                            mesParts = Bytes.concat(mesParts, mesPartsList.get(i));
                        }
                        mesLen = ingenicoUtils.getMessageLength(mesParts);
                        log.debug("getMessageLength " + bytesToHex(mesParts));
                        log.debug("mesLen: " + mesLen + "  mesPartsLen: " + mesParts.length);
                        if (mesLen > 3 && mesLen <= mesParts.length - 4) {
                            mesList.add(Arrays.copyOf(mesParts, mesLen + 4));
                            mesPartsList.clear();
                        }

                    }
                }
                this.buff = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            destroy();
        }
    }

    /**
     * Inspects mes from the preceding read(), and ACK anywhere wins. After EOT it resends the
     * command every second up to 5 times; after NAK it resends every 100 ms up to 3 times, then
     * sends EOT. If read() timed out right after clear(), mes is null and Bytes.contains throws,
     * which the command method's catch turns into an error.
     */
    private boolean isSuccess(byte[] cmd) {
        if (Bytes.contains(this.mes, ACK)) {
            return true;
        } else if (Bytes.contains(this.mes, EOT)) {
            for (int i = 0; i < 5; i++) {
                Utils.sleep(1000);
                write(cmd);
                read();
                if (isACK()) {
                    return true;
                }
            }
        } else if (Bytes.contains(this.mes, NAK)) {
            for (int i = 0; i < 3; i++) {
                Utils.sleep(100);
                write(cmd);
                read();
                if (isACK()) {
                    return true;
                }
            }
            write(EOT);
        }

        return false;
    }

    private boolean isACK() {
        return Bytes.contains(this.mes, ACK);
    }

    private synchronized int mesCount() {
        return mesList.size();
    }

    /**
     * Returns null past the end, so read() can tell that nothing new arrived.
     */
    private synchronized byte[] mesAt(int index) {
        return index < mesList.size() ? mesList.get(index) : null;
    }

    /**
     * Waits while there is no entry at readCount, polling every 20 ms until 120000 ms of sleep
     * have passed. On timeout, mes keeps its previous value and readCount does not move. Each
     * successful call consumes exactly one entry.
     */
    private void read() {
        try {
            log.debug("read()");
            if (mesCount() == 0 || readCount >= mesCount()) {
                log.debug("waiting");
                int n = 0;
                while ((mesCount() <= readCount) && (n < 120000)){
                    Utils.sleep(20);
                    n += 20;
                }
            }
            log.debug("mesList size: " + mesCount());
            byte[] next = mesAt(readCount);
            if (next != null) {
                mes = next;
                log.debug("<- " + new String(mes, "ASCII"));
                log.debug("<- " + bytesToHex(mes));
                readCount++;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            destroy();
        }
    }

    /**
     * Failures are rethrown unchecked so the command methods' catch blocks report an error. This
     * includes a null serialPort after destroy.
     */
    public void write(byte[] data) {
        try {
            log.debug("-> " + bytesToHex(data));
            log.debug("-> " + new String(data, "ASCII"));
            serialPort.write(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Unlike the array variant, failures here are only printed and the exchange continues.
     */
    public void write(byte data) {
        try {
            log.debug("-> " + String.format("%02X", data));
            serialPort.write(new byte[]{data});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized with readMes so a chunk is never filed while the lists are being reset.
     */
    public synchronized void clear() {
        log.debug("clear");
        try {
            mesList.clear();
            mesPartsList.clear();
            buff = null;
            mes = null;
            readCount = 0;
            json = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves the broadcast receivers registered, so later attach or permission broadcasts can
     * still reconnect.
     */
    public void destroy() {
        try {
        clear();
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
            serialPortConnected = false;
        }
        } catch (Exception ex) {
            ex.printStackTrace();
            clear();
        }
    }

    /**
     * Each type becomes a JavaScript call string with result placed inside single quotes. Unknown
     * types send nothing.
     */
    private void sendResult(int type, String result) {
        switch (type) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_bposlight_usb.success('" + result + "');");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_bposlight_usb.error('" + result + "');");
                break;
            case RESULT_STATUS:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_bposlight_usb.status('" + result + "');");
                break;
        }
    }

    /**
     * Each byte becomes two uppercase hex digits; for example {0x02, (byte) 0xAF} gives "02AF".
     * The & 0xFF keeps negative bytes from sign-extending, and a null array ends in the catch and
     * returns "null".
     */
    public static String bytesToHex(byte[] bytes) {
        try {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "null";
    }
}
