/*
 * Keeps one fiscal-device adapter per device key, builds it from the device's protocol string, and
 * routes each incoming JSON request to the adapter whose key equals the request's deviceId. The
 * key is deviceId, or id when deviceId is null or empty. The same rule is used at init and deInit,
 * so the two must stay in step for removal to find the entry.
 */
package pro.renbevia.module.fiscal;

import android.app.Activity;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.Device;
import pro.renbevia.model.requestDataObjects.fiscalPayment.FiscalPaymentRequest;
import pro.renbevia.module.fiscal.innovative.InnovateCommand;
import pro.renbevia.module.fiscal.miniFP.newVersion.MiniFPTcpIpAdapterNew;
import pro.renbevia.module.fiscal.miniFP.newVersion.MiniFPUsbAdapterNew;

public class FiscalAdapter {
    /**
     * Used only to read deviceId from the request; the adapter receives the untouched JSON string.
     */
    private static Gson gson = new Gson();

    private Activity activity;
    private WebViewSender webViewSender;
    /**
     * Filled by initFiscalDevice and emptied entry by entry in deInitFiscalDevice.
     */
    private Map<String, IFiscalAdapter> deviceMap = new HashMap<>();

    public FiscalAdapter(Activity activity, WebViewSender webViewSender) {
        this.activity = activity;
        this.webViewSender = webViewSender;
    }

    public void initFiscalDevice(Device device) {
        String id;
        // StringUtils.isEmpty is true for both null and "", so a device with deviceId null and id
        // "7" is stored under "7".
        if (StringUtils.isEmpty(device.deviceId)) {
            id = device.id;
        } else {
            id = device.deviceId;
        }

        // A key already present is left alone, so a repeated init creates no second adapter; a
        // protocol not listed below stores nothing, and a null protocol makes the String switch
        // throw NullPointerException.
        if (!deviceMap.containsKey(id)) {
            switch (device.protocol) {
                case "minifp_ip_android_v2":
                        MiniFPTcpIpAdapterNew mfptian = new MiniFPTcpIpAdapterNew(activity, webViewSender, device);
                        deviceMap.put(id, mfptian);
                        // The TCP/IP adapter is put in the map first and then started with run();
                        // the other two are only constructed here.
                        mfptian.run();
                    break;
                case "minifp_usb_android_v2":
                        MiniFPUsbAdapterNew mfpuan = new MiniFPUsbAdapterNew(activity, webViewSender, device);
                        deviceMap.put(id, mfpuan);
                    break;
                case "innovate":
                        InnovateCommand innovate = new InnovateCommand(activity, webViewSender, device);
                        deviceMap.put(id, innovate);
                    break;
            }
        }
    }

    /**
     * The adapter is destroyed (a TCP one disconnected, so its watchdog stops reconnecting) before
     * its entry is removed. An unknown key does nothing.
     */
    public synchronized void deInitFiscalDevice(Device device) {
        String id;

        if (StringUtils.isEmpty(device.deviceId)) {
            id = device.id;
        } else {
            id = device.deviceId;
        }

        if (deviceMap.containsKey(id)) {
            IFiscalAdapter fiscalAdapter = deviceMap.get(id);
            if (fiscalAdapter != null) {
                if (fiscalAdapter instanceof MiniFPTcpIpAdapterNew) {
                    ((MiniFPTcpIpAdapterNew) fiscalAdapter).disconnect();
                } else {
                    fiscalAdapter.destroy();
                }

                // Map keys are unique, so this loop removes at most the one entry for id.
                for (Iterator<Map.Entry<String, IFiscalAdapter>> iterator = deviceMap.entrySet().iterator();
                     iterator.hasNext();) {
                    Map.Entry<String, IFiscalAdapter> entry = iterator.next();
                    if (entry.getKey().equals(id)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Each adapter is destroyed but its entry stays in the map, so a later initFiscalDevice with
     * the same key finds it and creates nothing.
     */
    public void reInitFiscalDevices() {
        for(Map.Entry<String, IFiscalAdapter> entry : deviceMap.entrySet()) {
            entry.getValue().destroy();
        }
    }

    public void processJson(String json) {
        FiscalPaymentRequest request = gson.fromJson(json, FiscalPaymentRequest.class);
        String deviceId = request.deviceId;

        // A deviceId with no matching key, including null, makes the request do nothing; the first
        // equal key stops the search.
        for(Map.Entry<String, IFiscalAdapter> entry : deviceMap.entrySet()) {
            if(entry.getKey().equals(deviceId)) {
                entry.getValue().processJson(json);
                break;
            }
        }
    }
}
