/*
 * Connects a USB serial device by asking for permission and configures it once permission is
 * granted. The constructor registers one receiver for permission and attach broadcasts, then calls
 * startUSBConnection(), which requests permission for each attached device. On a grant the
 * receiver opens whatever device m_device holds at 9600 baud, 8 data bits, no parity, 1 stop bit.
 * getData() polls with bytes 5 and 17 and feeds replies to mCallback, which rebuilds frames by the
 * 15-byte and 0x04 rules before calling sendWeight().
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

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.google.common.primitives.Bytes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.utils.Utils;

public class MyCasRequestSerial {


    static Logger log = LoggerFactory.getLogger(MyCasRequestSerial.class);
    private Context context;
    private WebViewSender webViewSender;
    private UsbManager m_usbManager;
    private UsbSerialDevice m_serial;
    private UsbDeviceConnection m_connection;
    private UsbDevice m_device;
    private InitComponents.Weight myWeight;

    private static final String ACTION_USB_PERMISSION = "pro.renbevia.android.crosswalk.USB_PERMISSION";
    private PendingIntent permissionIntent;

    public MyCasRequestSerial(WebViewSender webViewSender, InitComponents.Weight myWeight) {
        this.myWeight = myWeight;
        this.context = webViewSender.getContext();
        this.webViewSender = webViewSender;
        m_usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // A single filter carries all three actions, so one registration routes them to
        // broadcastReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        context.registerReceiver(broadcastReceiver, filter);
        startUSBConnection();
    }

    public void startUSBConnection() {
        // m_device is overwritten on each pass and ends as the last device in the map's iteration
        // order. A later grant opens that device, whichever request the grant answers.
        HashMap<String, UsbDevice> usbDevices = m_usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                m_device = entry.getValue();
                int deviceVID = m_device.getVendorId();
                log.debug("startUSBConnection: vendor id " + deviceVID);
                // The log line that follows means only that a request was sent; the result arrives
                // later as an ACTION_USB_PERMISSION broadcast.
                m_usbManager.requestPermission(m_device, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
                log.debug("startUSBConnection: connection successfully");
            }
        } else {
            log.debug("startUSBConnection: no usb device connected");
        }
    }


    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                log.debug("PERMISSION");
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    // Opens the shared m_device field, not the device carried in the intent, and
                    // runs on the receiver's thread.
                    m_connection = m_usbManager.openDevice(m_device);
                    m_serial = UsbSerialDevice.createUsbSerialDevice(m_device, m_connection);
                    if (m_serial != null) {
                        // Settings are applied only when the port opens. Otherwise the state is
                        // only logged.
                        if (m_serial.open()) {
                            //Set Serial Connection Parameters.
                            m_serial.setBaudRate(9600);
                            m_serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
                            m_serial.setStopBits(UsbSerialInterface.STOP_BITS_1);
                            m_serial.setParity(UsbSerialInterface.PARITY_NONE);
                            m_serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                        } else {
                            log.debug("onReceive: port not open");
                        }
                    } else {
                        log.debug("onReceive: port is null");
                    }
                } else {
                    log.debug("onReceive: permission not granted");
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // A newly attached device restarts the permission requests for all attached
                // devices.
                startUSBConnection();
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                disconnect();
            }
        }
    };

    /**
     * Registers mCallback and then writes byte 5 and byte 17 every 200 ms with no exit condition,
     * so the calling thread never returns. m_serial must already be open.
     */
    private void getData() {
        m_serial.read(mCallback);

        byte[] MSGA = {5},
                MSGB = {17};

        while (true) {

            m_serial.write(MSGA);
            Utils.sleep(200);
            m_serial.write(MSGB);
            Utils.sleep(200);

            log.debug("getData: ");
        }
    }

    private byte[] buff = null;
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {
            try {
                if(bytes != null && bytes.length > 0){
                    String data = new String(bytes);
                    // A chunk of 15 or more bytes with 0x04 at index 14 is sent as a complete
                    // frame.
                    if(bytes.length >= 15 && (bytes[14] == 0x04)) { // если полностью пришло в один пакет
                        sendWeight(data);
                    } else {
                        // More than 30 buffered bytes are discarded so the buffer stays bounded.
                        if(buff != null && buff.length > 30) buff = null;
                        if(buff != null) {
                            if(buff.length >= 15){
                                data = new String(buff);
                                sendWeight(data);
                                buff = Arrays.copyOf(bytes, bytes.length);
                            } else {
                                // Example: chunks of 8 and 8 bytes leave 16 bytes in buff, which
                                // are sent when the next chunk arrives; that chunk then starts the
                                // new buffer.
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

    /**
     * m_serial must be non-null, i.e. a port must have been created after a grant.
     */
    private void disconnect(){
        m_serial.close();
    }

    private void sendWeight(String data) {
    }

}
