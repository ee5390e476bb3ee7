/*
 * Keeps one running weight driver per device, keyed by deviceId or, when that is null or empty, by
 * id. initWeightDevice creates and runs a driver only for a known protocol and only when the key
 * is new. deInitWeightDevice disconnects the driver and removes its entry, and reInitWeightDevices
 * restarts every registered driver in place.
 */
package pro.renbevia.module.weights;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.Device;
import pro.renbevia.module.weights.STRIHM.STRIHM;

public class WeightAdapter2 {

    private static final Logger log = LoggerFactory.getLogger("WeightAdapter2");

    private static final Gson gson = new Gson();

    private final WebViewSender webViewSender;

    private final Map<String, IWeight> deviceMap = new HashMap<>();

    public WeightAdapter2(WebViewSender webViewSender) {
        this.webViewSender = webViewSender;
    }

    public void initWeightDevice(Device device) {
        String key = StringUtils.isEmpty(device.deviceId) ? device.id : device.deviceId;
        if (!deviceMap.containsKey(key)) {
            switch (device.protocol) {
                // Only this protocol is recognised; any other adds nothing to the map, so a later
                // deinit for it does nothing.
                case "android_shtrih_m_ip":
                    IWeight strihm = new STRIHM(webViewSender, device);
                    // Stored before run, so a repeated init with the same key is skipped.
                    deviceMap.put(key, strihm);
                    strihm.run();
                    break;
            }
        }
    }

    public synchronized void deInitWeightDevice(Device device) {
        String key = StringUtils.isEmpty(device.deviceId) ? device.id : device.deviceId;
        if (deviceMap.containsKey(key)) {
            IWeight iWeight = deviceMap.get(key);
            if (iWeight != null) {
                iWeight.disconnect();
                // Removes the entry by scanning with the iterator; map keys are unique, so exactly
                // one entry matches.
                Iterator<Map.Entry<String, IWeight>> iterator = deviceMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getKey().equals(key)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public void reInitWeightDevices() {
        // Each driver is disconnected and then run again; the map keeps the same instances.
        for (Map.Entry<String, IWeight> device : deviceMap.entrySet())  {
            IWeight iWeight = device.getValue();
            iWeight.disconnect();
            iWeight.run();
        }
    }
}
