package pro.renbevia.model;

import pro.renbevia.model.requestDataObjects.Data;

/**
 * A device that the page's initDevice(json) registers (isUsage true) or removes (isUsage false).
 * type is "rro", "banking" or "libra"; only os "android" is handled.
 */
public class Device {
    public String id;
    public String deviceId;
    public String os;
    public String type;
    public String protocol;
    public String manufacturer;
    public String model;
    public boolean isUsage;
    public Data data;
}
