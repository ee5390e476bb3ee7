/*
 * Keeps one USB connection open across several writes. setDevice picks the device, open connects
 * and claims interface 0 and remembers its bulk OUT endpoint, send writes each array in one
 * transfer, and close shuts the connection. The connection and ep fields are shared by open, send
 * and close, so the calls must come in that order. send writes nothing until open has set
 * connection.
 */
package pro.renbevia.module.escpos.usb.universal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;

/*
Класс похож на USBAdapter2 но в нем используется метод вызова open() и close() для подключения и дисконнекта с устройством
 */

@SuppressWarnings("All")
public class USBAdapter3 {
    static Logger log = LoggerFactory.getLogger(USBAdapter3.class);

    private Context context;
    private PendingIntent mPermissionIntent;
    private PendingIntent mAttachedIntent;
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    /**
     * Set by open, used by send and closed by close. It stays assigned after close.
     */
    private UsbDeviceConnection connection;
    /**
     * Bulk OUT endpoint chosen by open, and the target of every send.
     */
    private UsbEndpoint ep;

    private final static String ACTION_USB_PERMISSION = "USB_PERMISSION";
    private final static String ACTION_USB_ATTACHED = "USB_ATTACHED";

    public USBAdapter3(Context context) {
        this.context = context;
        // The permission result comes back as a broadcast carrying ACTION_USB_PERMISSION through
        // this PendingIntent.
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                ACTION_USB_PERMISSION), 0);
    }

    /**
     * Builds the same {"products":[...],"count":n} JSON as USBAdapter2, and returns "" on a JSON
     * error.
     */
    public String getDeviceListJson() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        JSONObject result = new JSONObject();
        JSONArray products = new JSONArray();
        try {
            if (deviceList.size() <= 0) {
                Log.i("Info", "No device found");
            } else {
                Log.i("Info", "Number of device : " + deviceList.size());
                for (UsbDevice d : deviceList.values()) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("vendorid", d.getVendorId());
                    jsonObj.put("productid", d.getProductId());
                    jsonObj.put("name", d.getDeviceName());
                    jsonObj.put("class", d.getDeviceClass());
                    jsonObj.put("protocol", d.getDeviceProtocol());
                    jsonObj.put("subclass", d.getDeviceSubclass());
                    products.put(jsonObj);
                }
            }
            result.put("products", products);
            result.put("count", deviceList.size());
            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Keys look like "productId_vendorId". The loop does not stop at a match, so the last matching
     * device wins and permission is requested for each one lacking it. With no match it returns
     * the previous mDevice, which may be null.
     */
    public UsbDevice setDevice(String connection) {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (deviceList.size() > 0) {
            for (UsbDevice d : deviceList.values()) {
                if ((d.getProductId() + "_" + d.getVendorId()).equals(connection)) {
                    mDevice = d;
                    if (!mUsbManager.hasPermission(d)) {
                        mUsbManager.requestPermission(mDevice, mPermissionIntent);
                    }
                }
            }
        }
        return mDevice;
    }

  /**
   * This does nothing unless permission is already granted. ep is set to the bulk OUT endpoint
   * of interface 0. That endpoint is the one send() writes to.
   */
  public void open() {
        // When interface 0 has several bulk OUT endpoints, ep ends up as the last one and
        // claimInterface runs once for each. The connection then stays open until close.
        try {
            if (mDevice != null && mUsbManager.hasPermission(mDevice)) {
                UsbInterface usbIF = mDevice.getInterface(0);
                connection = mUsbManager.openDevice(mDevice);
                for (int i = 0; i < usbIF.getEndpointCount(); i++) {
                    UsbEndpoint candidate = usbIF.getEndpoint(i);
                    if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (candidate.getDirection() == UsbConstants.USB_DIR_OUT) {
                            ep = candidate;
                            if (connection != null) {
                                connection.claimInterface(usbIF, true);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are only logged, so ep and connection may be left unset.
            log.error(ex.toString());
        }
    }

    /**
     * Closes only while mDevice is set and still has permission.
     */
    public void close() {
        try {
            if (mDevice != null && mUsbManager.hasPermission(mDevice)) {
                if (connection != null) {
                    connection.close();
                }
            }
        } catch (Exception ex) {
            log.error(ex.toString());
        }
    }

    /**
     * Unlike USBAdapter2, this writes the whole array in a single bulkTransfer with a 1000 ms
     * timeout and no splitting into packets. The byte count returned is not checked.
     */
    public void send(byte[] send) {
        try {
            // Before trying to write / read data, check the device is correct
            if (mDevice != null) {
                if (mUsbManager.hasPermission(mDevice)) {
                    if (connection != null) {
                        connection.bulkTransfer(ep, send, send.length, 1000);
                    }
                } else {
                    log.error(context.getString(R.string.permission_denied_for_device));
                }
            } else {
                log.error("Device is null");
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed. The caller gets no signal.
            e.printStackTrace();
        }
    }
}
