/*
 * Reads a weight from a USB serial scale by polling it, and pushes the weight into a web view as a
 * script call. start() runs run() on a worker thread. run() finds the device whose
 * "productId_vendorId" key equals weight.connection, opens it and enters a blocking poll loop in
 * weightUsb(). A broadcast receiver, registered in the constructor, restarts that loop on a new
 * thread when permission is granted and closes the port when the device is detached. The worker,
 * the receiver and the restart threads share device, connection, serialPort and running; a loop
 * ends when running is cleared or serialPort is replaced.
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
import android.util.Log;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;

public class WeightUSB2 implements Runnable {
    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";

    private Context context;
    private Thread worker;
    private UsbDeviceConnection connection;
    private InitComponents.Weight weight;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private UsbDevice device;
    private UsbSerialDevice serialPort;
    private boolean serialPortConnected;
    private WebViewSender webViewSender;

    /**
     * Cleared by destroy() and stop() to end the poll loop. weightUsb() sets it back to true each
     * time it starts, so reading can resume after a restart.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Registers the receiver for the permission, attach and detach actions before any reading
     * starts, so a permission request that setDevice() makes later is answered here.
     */
    public WeightUSB2(WebViewSender webViewSender, InitComponents.Weight weight) {
        this.webViewSender = webViewSender;
        this.context = webViewSender.getContext();
        this.weight = weight;

        this.usbManager = (UsbManager) this.context.getSystemService(this.context.USB_SERVICE);
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * If the device is present but lacks permission, setDevice() has already requested it and this
     * returns without reading. The loop then starts from the receiver once the grant arrives.
     */
    public void run() {
        setDevice(weight.connection);
        if (device != null && usbManager.hasPermission(device)) {
            connection = usbManager.openDevice(device);
            weightUsb();
        }
    }

    /**
     * Opens the device as a serial port at 9600 baud, 8 data bits, 1 stop bit, no parity and no
     * flow control, then blocks in the poll loop on the calling thread. Any exception, including
     * an interrupt during a sleep, is printed and ends the method.
     */
    private void weightUsb() {
        try {
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            final UsbSerialDevice port = serialPort;
            if (port.syncOpen()) {
                serialPortConnected = true;
                serialPort.setBaudRate(9600);
                serialPort.setDataBits(8);
                serialPort.setStopBits(1);
                serialPort.setParity(0);
                serialPort.setFlowControl(0);

                // ENQ polls the scale; after its ACK (0x06) a DC1 requests the weight frame
                byte[] send = {(byte) 05};
                byte[] ack = {(byte) 0x11};

                running.set(true);
                // port is the port this loop opened. A restart sets running back to true and
                // assigns a new serialPort, so the identity check is what makes the older loop
                // exit.
                while (running.get() && serialPort == port) {
                    // Each pass waits 500 ms, sends ENQ and reads one reply byte. Any reply other
                    // than 0x06 skips straight to the next pass.
                    Thread.sleep(500);
                    port.syncWrite(send, 0);
                    Log.i("scale", "0x05" + " : " + Thread.currentThread().getName());
                    byte[] data = new byte[1];
                    port.syncRead(data, 0);
                    Log.i("scale", String.format("%02X ", data[0]));
                    if (data[0] == 6) {
                        Log.i("scale", "0x06 Ok");
                        Thread.sleep(500);
                        port.syncWrite(ack, 0);
                        Log.i("scale", "0x11");
                        Thread.sleep(500);
                        byte[] frame = new byte[15];
                        // A short read leaves the tail as zeros, so frame[14] is not EOT and the
                        // frame is dropped.
                        port.syncRead(frame, 0);
                        // The decoded text is used only for the number search. The raw bytes still
                        // drive the hex log and the EOT check.
                        String frameText = new String(frame, "UTF-8");
                        StringBuilder logMsg = new StringBuilder();
                        for (int y = 0; y < 15; y++) {
                            logMsg.append((String.format("%02X ", frame[y])));
                        }
                        Log.i("scale", logMsg.toString());
                        // frame is complete when it ends with EOT
                        if (frame[14] == 4) {
                            Log.i("scale", "0x04");

                            // Takes the first signed decimal in the frame. For example, text
                            // holding "+1.250" yields "1.250" because the pattern has no plus,
                            // while "-0.35" keeps its minus. The value is inserted without quotes,
                            // so the script receives a number literal.
                            Pattern p = Pattern.compile("[-]?[0-9]+(\\.[0-9]+)?");
                            Matcher m = p.matcher(frameText);
                            if (m.find()) {
                                Log.i("scale", m.group());
                                final String result = "app.main.weight.set(" + m.group() + ")";
                                webViewSender.sendResult(result);
                            }
                        }

                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The permission case does not check which device the grant names, so any grant on this action
     * restarts reading.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // destroy() stops and closes the current loop first. The new thread then
                        // finds the device again and opens it without a further permission check,
                        // since the grant has just arrived.
                        destroy();
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                setDevice(weight.connection);
                                if (device != null) {
                                    connection = usbManager.openDevice(device);
                                    weightUsb();
                                }
                            }
                        };
                        Thread thread = new Thread(r);
                        thread.start();
                    } else {
                        ToastCompat.makeText(context, R.string.permission_denied_for_device, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // This branch never opens the port. If permission is missing, setDevice()
                    // requests it, and the grant then restarts reading through the case above.
                    setDevice(weight.connection);
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A detach intent without a device extra is treated as this scale leaving.
                    if (detached == null || detached.equals(device)) {
                        destroy();
                    }
                    break;
            }

        }
    };


    /**
     * Scans attached devices for the key "productId_vendorId"; for example, product 100 and vendor
     * 200 give "100_200". Returns true only when the device is found and already permitted. If it
     * is found without permission, it is stored, permission is requested and false is returned.
     * With no match, device keeps its previous value.
     */
    private boolean setDevice(String connection) {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (usbDevices.size() > 0) {
            for (final UsbDevice usbDevice : usbDevices.values()) {
                if ((usbDevice.getProductId() + "_" + usbDevice.getVendorId()).equals(connection)) {
                    device = usbDevice;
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
     * Closing is guarded by serialPortConnected, so a port is closed at most once per open,
     * however often detach or permission events arrive.
     */
    private void destroy() {
        running.set(false);
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }

    /**
     * Each call starts another worker thread. If two loops run, the newer one replaces serialPort,
     * which makes the older one exit.
     */
    public void start() {
        worker = new Thread(this);
        worker.start();
    }

    public void stop() {
        running.set(false);
        if (serialPortConnected) {
            serialPort.close();
            serialPortConnected = false;
        }
    }
}
