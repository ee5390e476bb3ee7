/*
 * Drives a USB-serial LED customer display. The constructor registers one receiver for USB
 * permission, attach and detach broadcasts, and start() runs run() on a worker thread. run() finds
 * the device by its "productId_vendorId" key and, if permission is already held, opens it through
 * ledUsb() at 2400 baud, 8N1. If permission is missing, setDevice asks for it, and a
 * granted-permission broadcast repeats the open on a new thread. The led* methods write byte
 * commands obtained from ldc to serialPort, so they need a successful ledUsb() first; stop()
 * unregisters the receiver and closes the port.
 */
package pro.renbevia.module.custumerDisplay.led.universal;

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
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import me.drakeet.support.toast.ToastCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.model.requestDataObjects.customerDisplay.led.LedData;
import pro.renbevia.module.custumerDisplay.led.LedDisplayImpl;

/**
 * Универсальный драйвер дисплея
 */
public class UniversalLedDisplay implements Runnable, LedDisplayImpl {
    Logger log = LoggerFactory.getLogger(UniversalLedDisplay.class);
    /**
     * Action string used both for the permission PendingIntent and for the receiver filter, so the
     * system's permission reply comes back to usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";
    private LedDisplayCommands ldc;
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;
    /**
     * Set only after serialPort.open() succeeds and cleared by destroy()/stop(); the attach
     * handler and ledInit use it to skip work when the port is already open or not yet open.
     */
    private boolean serialPortConnected;
    private Activity activity;
    private String deviceConn;
    private Thread worker;
    private PendingIntent permissionIntent;
    private boolean receiverRegistered;
    private final AtomicBoolean running = new AtomicBoolean(true);
    private Gson gson;

    /**
     * One receiver instance serves all three filters, so a single unregisterReceiver call in
     * stop() removes every registration.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Closes any port opened earlier before reconnecting, so the same device
                        // is never opened twice by this object.
                        destroy();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs off the broadcast thread because device lookup, openDevice
                                // and serial setup are blocking USB work.
                                setDevice(deviceConn);
                                if (device != null) {
                                    connection = usbManager.openDevice(device);
                                    ledUsb();
                                }
                            }
                        });
                        t.start();
                    } else {
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // Reconnect on any newly attached USB device only while no port is open; run()
                    // itself filters by deviceConn, so unrelated devices end without effect.
                    if (!serialPortConnected) new Thread(UniversalLedDisplay.this).start();
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    destroy();
                    break;
            }
        }
    };


    /**
     * deviceConn is the "productId_vendorId" key matched in setDevice, for example "100_200" for
     * product id 100 and vendor id 200.
     */
    public UniversalLedDisplay(Activity activity, String deviceConn) {
        this.activity = activity;
        this.deviceConn = deviceConn;
        ldc = new LedDisplayCommands();
        gson = new Gson();
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Request code 0 and flags 0; the intent carries only the action, and the system adds
        // EXTRA_PERMISSION_GRANTED when it broadcasts the reply.
        permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION),0);
        activity.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Marks the receiver as registered so a later start() does not register it a second time.
        receiverRegistered = true;
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void run() {
        // The boolean from setDevice is ignored; permission is re-checked below because setDevice
        // may have only requested it, in which case the open happens later in the permission
        // branch of usbReceiver.
        setDevice(deviceConn);
        if(device != null) {
            if (usbManager.hasPermission(device)) {
                connection = usbManager.openDevice(device);
                ledUsb();
            }
        }
    }

    /**
     * Needs device and connection to be set; on any failure the connection is closed unless the
     * port was marked connected, so no half-open USB connection is left behind.
     */
    private void ledUsb(){
        try {
            // Returns null when the library has no serial driver for this device, which falls to
            // the else branch and closes the raw connection.
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort != null && serialPort.open()) {
                serialPortConnected = true;
                // Port settings: 2400 baud, 8 data bits, 1 stop bit, no parity, no flow control.
                serialPort.setBaudRate(2400);
                serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
            } else if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            if (!serialPortConnected && connection != null) {
                connection.close();
            }
        }
        log.debug("serial port is connected: " + serialPortConnected);
    }

    /**
     * Scans attached devices and stops at the first whose "productId_vendorId" equals deviceKey.
     * Returns true only if that device already has permission; if not, permission is requested and
     * false is returned, but this.device is set either way. With no match, this.device keeps its
     * previous value.
     */
    private boolean setDevice(String deviceKey){
        boolean result = false;
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        Iterator<UsbDevice> usbDeviceIterator;
        if (usbDevices.size() > 0) {
            usbDeviceIterator = usbDevices.values().iterator();
            while (usbDeviceIterator.hasNext()) {
                UsbDevice dev = usbDeviceIterator.next();
                final String deviceId = dev.getProductId() + "_" + dev.getVendorId();
                log.debug(deviceId + " : " + deviceKey);
                if (deviceId.equals(deviceKey)) {
                    this.device = dev;
                    if (usbManager.hasPermission(dev)) {
                        result = true;
                        break;
                    } else {
                        // The answer arrives asynchronously as an ACTION_USB_PERMISSION broadcast
                        // handled by usbReceiver.
                        usbManager.requestPermission(dev, permissionIntent);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Expects serialPort to have been created by ledUsb().
     */
    public void send(byte[] msg) {
        serialPort.write(msg);
    }

    @Override
    public void ledClear() {
        try {
            // ldc.clear() returns a single byte, sent as a one-byte write.
            byte[]result = new byte[1];
            result[0] = ldc.clear();
            serialPort.write(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void ledDisplayPrice(String cost) {
        try {
            byte[]result = new byte[1];
            result[0] = ldc.displayPrice(cost);
            serialPort.write(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ledDisplayTotal(String total) {
        try {
            byte[]result = new byte[1];
            // The one-byte array above is replaced by the whole command array from ldc, so
            // multi-byte sequences are sent in one write.
            result = ldc.displayTotal(total);
            serialPort.write(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ledDisplayPayment(String payment) {
        try {
            byte[]result = new byte[1];
            result = ldc.displayPayment(payment);
            serialPort.write(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ledDisplayChange(String change) {
        try {
            byte[]result = new byte[1];
            result = ldc.displayChange(change);
            serialPort.write(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ledPrintJson(String data) {
        // JSON is parsed on the caller's thread; only the display writes and the sleep run on the
        // new thread.
        LedData ledData = gson.fromJson(data, LedData.class);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locks on this object so concurrent ledPrintJson calls run one after another,
                    // and the two-second "auto" sequence is not interleaved with another request.
                    synchronized (UniversalLedDisplay.this) {
                        // Formats with two decimals and a dot separator regardless of device
                        // locale, e.g. summ 100 gives "100.00" and 12.5 gives "12.50".
                        String total = String.format(Locale.ENGLISH, "%.2f", ledData.summ);
                        // A led value outside the four cases sends nothing; a null value throws
                        // NullPointerException on the switch, which the catch below prints.
                        switch (ledData.led) {
                            case "auto":
                                // In "auto" mode cena is parsed and reformatted (for example "7.5"
                                // becomes "7.50"), shown for two seconds, then the total replaces
                                // it.
                                String cost = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(ledData.cena));
                                ledDisplayPrice(cost);
                                Thread.sleep(2000);
                                ledDisplayTotal(total);
                                break;
                            case "price":
                                // In "price" mode cena is sent exactly as received, without
                                // reformatting.
                                ledDisplayPrice(ledData.cena);
                                break;
                            case "total":
                                ledDisplayTotal(total);
                                break;
                            case "pay":
                                // "pay" shows the formatted summ value through the payment
                                // command.
                                ledDisplayPayment(total);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    @Override
    public void ledInit() {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Returns at once if no port is open, so the animation is never attempted without
                // serialPort.
                if (!serialPortConnected) return;
                ledClear();
                try {
                    // Eight-character frames move a single dash from the rightmost position to the
                    // leftmost, 80 ms per frame.
                    ledDisplayChange("       -");
                    Thread.sleep(80);
                    ledDisplayChange("      - ");
                    Thread.sleep(80);
                    ledDisplayChange("     -  ");
                    Thread.sleep(80);
                    ledDisplayChange("    -   ");
                    Thread.sleep(80);
                    ledDisplayChange("   -    ");
                    Thread.sleep(80);
                    ledDisplayChange("  -     ");
                    Thread.sleep(80);
                    ledDisplayChange(" -      ");
                    Thread.sleep(80);
                    ledDisplayChange("-       ");
                    Thread.sleep(80);
                    // After clearing, the dash travels back from left to right with the same
                    // timing, then the display is cleared again.
                    ledClear();
                    ledDisplayChange("-       ");
                    Thread.sleep(80);
                    ledDisplayChange(" -      ");
                    Thread.sleep(80);
                    ledDisplayChange("  -     ");
                    Thread.sleep(80);
                    ledDisplayChange("   -    ");
                    Thread.sleep(80);
                    ledDisplayChange("    -   ");
                    Thread.sleep(80);
                    ledDisplayChange("     -  ");
                    Thread.sleep(80);
                    ledDisplayChange("      - ");
                    Thread.sleep(80);
                    ledDisplayChange("       -");
                    Thread.sleep(80);
                    ledClear();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Closes the port only if it was opened, so calling it twice or before connecting does nothing
     * more than clear running.
     */
    private void destroy() {
        running.set(false);
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;

        }
    }

    @Override
    public void start() {
        // Registers the receiver again only after a stop(); right after construction it is already
        // registered.
        if (!receiverRegistered) {
            activity.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            receiverRegistered = true;
        }
        // The connection attempt runs on a worker thread so start() returns without waiting for
        // USB setup.
        worker = new Thread(this);
        worker.start();
    }

    @Override
    public void stop() {
        running.set(false);
        // Guards unregisterReceiver, which throws if the receiver is not registered, so repeated
        // stop() calls are harmless.
        if (receiverRegistered) {
            activity.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
        if(serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }
}
