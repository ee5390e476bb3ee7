/*
 * Reads weights from a USB serial scale and pushes each reading into the web view as a JavaScript
 * call. start launches a worker thread that finds the device whose "productId_vendorId" string
 * matches the configured connection. The worker opens the port at 9600 baud, 8 data bits, no
 * parity, 1 stop bit, attaches a read callback, and then writes two poll bytes every 200 ms until
 * running is cleared. Incoming bytes accumulate until a marked record ending in CRLF appears, and
 * sendWeight turns it into a signed value with three decimals. A broadcast receiver handles
 * attach, detach and permission results; stop unregisters it and closes the port.
 */
package pro.renbevia.module.weights;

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

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;

public class AxisUsb implements Runnable {

    private WebViewSender webViewSender;
    private Context context;
    private Thread worker;
    /**
     * Set true by the constructor, so start only registers again after stop has unregistered.
     */
    private boolean receiverRegistered;
    /**
     * Atomic because the poll loop reads it on a worker thread while stop, destroy and the
     * receiver clear it from other threads.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private ByteBuffer byteBuffer = ByteBuffer.allocate(99);
    static Logger log = LoggerFactory.getLogger(AxisUsb.class);

    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private PendingIntent permissionIntent;
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";
    private InitComponents.Weight weight;
    private UsbSerialDevice serialPort;
    /**
     * Guards close() in destroy and stop, so a port that never opened, or is already closed, is
     * not closed again.
     */
    private boolean serialPortConnected;

    public AxisUsb(WebViewSender webViewSender, InitComponents.Weight weight) {

        this.webViewSender = webViewSender;
        this.context = webViewSender.getContext();
        this.weight = weight;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Broadcast PendingIntent that carries the permission result back to usbReceiver under
        // ACTION_USB_PERMISSION.
        this.permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION), 0);

        // The same receiver is registered under three filters; the single unregisterReceiver call
        // in stop removes all of them, because registration is keyed by the receiver object.
        context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        receiverRegistered = true;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void run() {

        // When permission is missing, setDevice requests it and the hasPermission check skips
        // opening here. Reading then starts later from the permission broadcast instead.
        setDevice(weight.connection);
        if (device != null && usbManager.hasPermission(device)) {
            connection = usbManager.openDevice(device);
            weightUsb();
        }
    }

    private void weightUsb () {

        try {

            // The library picks a serial driver that matches the device; a device it does not
            // support makes the call below throw or fail, which the catch absorbs.
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if(serialPort.open()){
                serialPortConnected = true;
                serialPort.setBaudRate(9600);
                serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

                Log.i("scale", "scale init");

                // The callback is attached before polling starts, so the scale's replies to the
                // first commands are captured.
                serialPort.read(mCallback);

                // poll the scale until stopped
                byte[] one = {0x05};
                byte[] two = {0x11};
                // Reset to true because destroy may have cleared it before a restart from the
                // permission broadcast.
                running.set(true);
                while (running.get()) {
                    serialPort.write(one);
                    // One full poll cycle is two writes and about 400 ms of sleep; stop takes
                    // effect at the next loop check.
                    Thread.sleep(200);
                    serialPort.write(two);
                    Thread.sleep(200);
                }
            }
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, ends the poll loop and leaves the port
            // as it was.
            e.printStackTrace();
        }
    }

    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.

        // The five start markers below differ only in their third byte. getBeginIndex tries them
        // in the listed order.
        private final String BEGIN = new String(new byte[] {2, 45});
        private final String BEGIN1 = new String(new byte[] {2, 45, 48});
        private final String BEGIN2 = new String(new byte[] {2, 45, 49});
        private final String BEGIN3 = new String(new byte[] {2, 45, 51});
        private final String BEGIN4 = new String(new byte[] {2, 45, 57});
        private final String BEGIN5 = new String(new byte[] {2, 45, 59});
        private final String END = "\r\n" ;
        // Accumulates chunks across callbacks because one record can arrive split over several
        // reads; it is cleared only after a complete record is sent.
        private StringBuilder sb = new StringBuilder();

        @Override
        public void onReceivedData(byte[] bytes) {

            String data;
            try {

                data = new String(bytes);

                sb.append(data);

                // isDataValid requires some marker plus a CRLF after a marker; the inner check
                // then confirms that a CRLF follows the specific start index chosen.
                if (isDataValid(sb) && getBeginIndex(sb) != -1) {
                    if (sb.indexOf("\r\n", getBeginIndex(sb)) != -1) {

                        // The extracted record runs from the marker up to, but not including, the
                        // CRLF.
                        String scaleData = sb.substring(getBeginIndex(sb), sb.indexOf("\r\n", getBeginIndex(sb)));

                        log.debug("scaleData: " + scaleData);

                        sendWeight(scaleData);
                        // The whole buffer is cleared, so any bytes already received after this
                        // record's CRLF are discarded.
                        sb.setLength(0);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        private boolean isDataValid(StringBuilder sb){

            return ((sb.indexOf(BEGIN1) != -1 || sb.indexOf(BEGIN2) != -1 || sb.indexOf(BEGIN3) != -1 || sb.indexOf(BEGIN4) != -1 || sb.indexOf(BEGIN5) != -1) && (sb.indexOf(END, sb.indexOf(BEGIN1)) != -1 || sb.indexOf(END, sb.indexOf(BEGIN2)) != -1 || sb.indexOf(END, sb.indexOf(BEGIN3)) != -1 || sb.indexOf(END, sb.indexOf(BEGIN4)) != -1 || sb.indexOf(END, sb.indexOf(BEGIN5)) != -1));
        }

        private int getBeginIndex(StringBuilder sb){

            // Returns the position of the first marker found in priority order BEGIN1..BEGIN5, not
            // the earliest position in the buffer, or -1 when none is present.
            return sb.indexOf(BEGIN1) != -1 ? sb.indexOf(BEGIN1) : sb.indexOf(BEGIN2) != -1 ? sb.indexOf(BEGIN2) : sb.indexOf(BEGIN3) != -1 ? sb.indexOf(BEGIN3) : sb.indexOf(BEGIN4) != -1 ? sb.indexOf(BEGIN4) :  sb.indexOf(BEGIN5) != -1 ? sb.indexOf(BEGIN5) : -1;
        }
    };
    private void sendWeight(String scaleData) {


        // Matches '-', one status character from 0, 1, 3, 9 or ';', one whitespace and six digits;
        // for example "-0 001250".
        String Pattern = "[-][0139;]\\s[0-9]{6}";
        Pattern pattern = java.util.regex.Pattern.compile(Pattern);
        Matcher matcher = pattern.matcher(scaleData);

        // When nothing matches, no value is sent and the reading is silently skipped.
        if (matcher.find()) {

            String weight = matcher.group();
            log.debug("******1: " + weight);

            String firstSign = weight.substring(1, 2) ;

            String sign = "";

            // status characters '3' and ';' mark a negative weight
            if (firstSign.equals("3") || firstSign.equals(";")) sign = "-";

            // Drops the dash, status character and space. "-0 001250" becomes "001250".
            weight = weight.substring(3, weight.length());

            StringBuffer stringBuffer = new StringBuffer(weight);
            // The six digits are read as three integer digits and three decimals: "001250" becomes
            // "001.250".
            stringBuffer.insert(3, ".");
            weight = stringBuffer.toString();

            log.debug("******2: " + weight);

            DecimalFormatSymbols decimalSymbol = new DecimalFormatSymbols(Locale.US);
            DecimalFormat decimalFormat = new DecimalFormat("#0.000", decimalSymbol);
            // Locale.US forces '.' as the decimal separator whatever the device locale. "001.250"
            // parses to 1.25 and formats as "1.250".
            weight = decimalFormat.format(Double.parseDouble(weight));

            weight = sign + weight;

            log.debug("******3: " + weight);

            // With status ';' and digits "000500" the call becomes app.main.weight.set(-0.500);
            // status '0' with "001250" gives app.main.weight.set(1.250).
            webViewSender.sendResult("app.main.weight.set(" + weight + ")");
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                case UsbManager.ACTION_USB_DEVICE_ATTACHED:

                    UsbDevice deviceAttached = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    // Returns {vendorId, productId} parsed from the configured connection string.
                    int[] vidPidAttached = getVidPid();
                    if(deviceAttached.getVendorId() == vidPidAttached[0] && deviceAttached.getProductId() == vidPidAttached[1]) {
                        // setDevice stores the matching device and requests permission if it is
                        // not yet held.
                        setDevice(weight.connection);
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:

                    UsbDevice deviceDetached = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    int[] vidPidDetached = getVidPid();
                    if(deviceDetached.getVendorId() == vidPidDetached[0] && deviceDetached.getProductId() == vidPidDetached[1]) {
                        // destroy stops the poll loop and closes the port but keeps the receiver
                        // registered, so a later reattach is still seen.
                        destroy();
                    }
                    break;
                case ACTION_USB_PERMISSION:

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        UsbDevice grantedDevice = (UsbDevice)intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                        int[] vidPidGranted = getVidPid();

                        if(grantedDevice.getVendorId() == vidPidGranted[0] && grantedDevice.getProductId() == vidPidGranted[1]){
                            // Any previous loop and port are shut down first, so the new thread
                            // does not compete with an old one.
                            destroy();
                            // A new thread is needed because onReceive runs on the main thread and
                            // weightUsb blocks in its poll loop.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    setDevice(weight.connection);
                                    if (device != null) {
                                        connection = usbManager.openDevice(device);
                                        weightUsb();
                                    }
                                }
                            }).start();
                        }
                    }
                    else {
                        ToastCompat.makeText(context,R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private boolean setDevice(String connection) {

        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (devices.size() > 0) {
            for (UsbDevice device : devices.values()) {
                // The key is productId then vendorId; a device with product 100 and vendor 200
                // matches "100_200".
                if ((device.getProductId()+"_"+device.getVendorId()).equals(connection)) {
                    this.device = device;
                    if (!usbManager.hasPermission(this.device)) {
                        // Returns false while the permission request is pending, although
                        // this.device is already set to the match.
                        usbManager.requestPermission(this.device, permissionIntent);
                        return false;
                    }
                    return true;
                }
            }
        }

        // With no match, or an empty device list, this.device keeps its previous value, which is
        // null on first use.
        return false;
    }

    private int[] getVidPid(){

        int[] vidPid = new int[2];
        try{

            String[] params = weight.connection.split("_");
            // The order is swapped relative to the string: index 0 gets the vendor (second part)
            // and index 1 the product (first part). A malformed string leaves zeros.
            vidPid[1] = Integer.parseInt(params[0]);
            vidPid[0] = Integer.parseInt(params[1]);

        }catch (Exception e){
            e.printStackTrace();
        }
        return vidPid;
    }

    private void destroy() {

        running.set(false);
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }

    public void start() {
        if (!receiverRegistered) {
            context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            receiverRegistered = true;
        }
        // A new worker thread is created on every call.
        worker = new Thread(this);
        worker.start();
    }

    public void stop() {
        // The poll loop exits at its next check, up to about 400 ms later.
        running.set(false);
        if (receiverRegistered) {
            // Removes all three filter registrations made for usbReceiver.
            context.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }

    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastCompat.makeText(webViewSender.getContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

}
