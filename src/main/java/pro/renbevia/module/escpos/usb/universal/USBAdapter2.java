/*
 * Finds an attached USB device by its product and vendor IDs, asks the system for access to it,
 * and writes raw byte arrays to the first bulk OUT endpoint of its first interface.
 * getDeviceListJson reports the attached devices, setDevice stores the chosen one in mDevice, and
 * send writes to mDevice. So setDevice must run first, and access must already be granted, or send
 * only logs an error. Each send opens a fresh connection, claims the interface, writes in
 * packet-sized chunks and closes the connection before returning.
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

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;

@SuppressWarnings("All")
public class USBAdapter2 {
  static Logger log = LoggerFactory.getLogger(USBAdapter2.class);

  private Context context;
  private PendingIntent mPermissionIntent;
  private PendingIntent mAttachedIntent;
  public UsbManager mUsbManager;
  public UsbDevice mDevice;
  private final static String TAG = "ESC/POS_USB";
  /**
   * The system returns the user's answer to a permission request as a broadcast with this action.
   */
  private final static String ACTION_USB_PERMISSION = "USB_PERMISSION";
  private final static String ACTION_USB_ATTACHED = "USB_ATTACHED";
  private UsbDeviceConnection connection;

  public USBAdapter2(Context context) {
    this.context = context;
    mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    // requestPermission hands this PendingIntent to the system, which fires it once the user
    // answers.
    mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
        ACTION_USB_PERMISSION), 0);
  }

  /**
   * Result has the form {"products":[...],"count":n}, with one object per device. For example, no
   * devices gives {"products":[],"count":0}, and a JSON error gives "".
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
   * Matches on "productId_vendorId", with the product first: product 1234 and vendor 5678 match
   * "1234_5678". The first match is returned at once even while the permission request is still
   * pending, so an early send can be refused. With no match it returns null and leaves mDevice as
   * it was.
   */
  public UsbDevice setDevice(String connection) {
    UsbDevice result = null;
    HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
    if (deviceList.size() > 0) {
      for (UsbDevice d : deviceList.values()) {
        if ((d.getProductId() + "_" + d.getVendorId()).equals(connection)) {
          result = d;
          mDevice = result;
          if (!mUsbManager.hasPermission(d)) {
            mUsbManager.requestPermission(mDevice, mPermissionIntent);
            return mDevice;
          } else {
            return mDevice;
          }
        }
      }
    }
    return result;
  }

  /**
   * Same lookup, but when reqpermission is false it never prompts and only records the device.
   */
  public UsbDevice setDevice(String connection, boolean reqpermission) {
    UsbDevice result = null;
    HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
    if (deviceList.size() > 0) {
      for (UsbDevice d : deviceList.values()) {
        if ((d.getProductId() + "_" + d.getVendorId()).equals(connection)) {
          result = d;
          mDevice = result;
          if (reqpermission && !mUsbManager.hasPermission(d)) {
            mUsbManager.requestPermission(mDevice, mPermissionIntent);
            return mDevice;
          } else {
            return mDevice;
          }
        }
      }
    }
    return result;
  }

  public boolean hasPermission() {
    return mUsbManager.hasPermission(mDevice);
  }

  public void requestPermission() {
    mUsbManager.requestPermission(mDevice, mPermissionIntent);
  }

  /**
   * Opens, writes and closes within this one call, so no connection stays open between sends.
   */
  public void send(byte[] send) {
    try {
      // Before trying to write / read data, check the device is correct
      if (mDevice != null) {
        if (mUsbManager.hasPermission(mDevice)) {
          // Only interface 0 is searched. A device with no bulk OUT endpoint there gets nothing
          // written and no error is logged.
          UsbInterface usbIF = mDevice.getInterface(0);
          this.connection = mUsbManager.openDevice(mDevice);
          for (int i = 0; i < usbIF.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbIF.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
              if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (connection != null) {
                  // force=true detaches any kernel driver so this app can take the interface.
                  connection.claimInterface(usbIF, true);
                } else {
                  log.error("Cannot open device");
                  break;
                }

                int bytesSent = 0;
                int totalBytes = send.length;

                // Send in chunks no larger than the endpoint's max packet size
                while (bytesSent < totalBytes) {
                  // Example: 150 bytes with a 64-byte max packet go out as 64, 64 and 22.
                  int b = Math.min(totalBytes - bytesSent, endpoint.getMaxPacketSize());
                  byte[] temp = Arrays.copyOfRange(send, bytesSent,
                      bytesSent + b);
                  // Each chunk waits up to 1000 ms and returns the count written, or a negative
                  // value on failure.
                  int bytes_written = connection.bulkTransfer(endpoint, temp,
                      temp.length, 1000);

                  // A zero or negative result ends the loop, and the rest of the data is dropped.
                  if (bytes_written <= 0) {
                    log.error("none written");
                    break;
                  }

                  // Advancing by the actual count means a partial write resumes at the first
                  // unsent byte.
                  bytesSent += bytes_written;
                }

                connection.close();
                // Stops after the first bulk OUT endpoint so the data is not written twice.
                break;
              }
            }
          }
        } else {
          log.error(context.getString(R.string.permission_denied_for_device));
        }
      } else {
        log.error("Device is null");
      }
    } catch (Exception e) {
      // Errors are only printed, so callers cannot tell whether anything was sent.
      e.printStackTrace();
    } finally {
      // Runs on every path, including after exceptions, so a connection opened in this call is
      // closed.
      if (connection != null) {
        connection.close();
      }
    }
  }

}
