/*
 * Keeps one payment adapter per configured device, keyed by device identifier, and forwards each
 * request to the adapter whose key equals the request's deviceId. initBankingDevice creates an
 * adapter from the device's protocol, and deInitBankingDevice destroys it and removes it.
 * reInitBankingDevices destroys every adapter but keeps all of them in the map.
 */
package pro.renbevia.module.banking;

import android.app.Activity;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.Device;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.module.banking.jsonbased.JsonBasedTcpIpAdapter;
import pro.renbevia.module.banking.jsonbased.JsonBasedUsbAdapter;

public class BankingPaymentAdapter2 {

    private Activity activity;
    private WebViewSender webViewSender;
    private static Gson gson = new Gson();
    /**
     * The key is deviceId, or id when deviceId is null or empty; each key maps to at most one
     * adapter.
     */
    private Map<String, IBankingPayment> deviceMap = new HashMap<>();

    public BankingPaymentAdapter2(Activity instance, WebViewSender webViewSenderInstance){
        activity = instance;
        webViewSender = webViewSenderInstance;
    }

    public void initBankingDevice(Device device) {
        // создание адаптера нужного типа по полю protocol
        String key = StringUtils.isEmpty(device.deviceId) ? device.id : device.deviceId;
        // An existing key is kept as is, so re-initialising a device with a changed protocol has
        // no effect until it is deinitialised.
        if (!deviceMap.containsKey(key)){
            IBankingPayment adapter;
            // Protocols other than the two listed create no adapter and leave the map unchanged.
            switch (device.protocol){
                case "android_jsonbased_privatbank_usb":
                    adapter = new JsonBasedUsbAdapter(activity, webViewSender, device);
                    deviceMap.put(key, adapter);
                    break;
                case "android_jsonbased_privatbank_ip":
                    adapter = new JsonBasedTcpIpAdapter(webViewSender, device);
                    deviceMap.put(key, adapter);
                    break;
            }

        }
    }

    public synchronized void deInitBankingDevice(Device removedDevice) {
        String deviceKey = StringUtils.isEmpty(removedDevice.deviceId) ? removedDevice.id : removedDevice.deviceId;
        if (deviceMap.containsKey(deviceKey)){
            IBankingPayment bankingPaymentAdapter = deviceMap.get(deviceKey);
            if (bankingPaymentAdapter !=null){
                // вызов bankingPaymentAdapter.destroy()
                bankingPaymentAdapter.destroy();
                // removeKey - map
                for(Iterator<Map.Entry<String, IBankingPayment>> it = deviceMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, IBankingPayment> entry = it.next();
                    if(entry.getKey().equals(deviceKey)) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Destroyed adapters stay in the map, so later requests with their key still reach them.
     */
    public void reInitBankingDevices() {
        for (Map.Entry<String, IBankingPayment> entry : deviceMap.entrySet()) {
            entry.getValue().destroy();
        }
    }

    public void processJson(String jsonData) {
        // Only the request's deviceId is compared, so a device keyed by its id matches only if the
        // request carries that id as deviceId; a request with no match is dropped silently.
        String deviceKey = gson.fromJson(jsonData, CardPaymentRequest.class).deviceId;

        for (Map.Entry<String, IBankingPayment> entry : deviceMap.entrySet()) {
            if(entry.getKey().equals(deviceKey)) {
                entry.getValue().processJson(jsonData);
                break;
            };
        }
    }
}
