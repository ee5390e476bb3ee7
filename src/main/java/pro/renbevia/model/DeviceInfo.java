package pro.renbevia.model;

import android.os.Build;

/**
 * The device's info for getDeviceInfo(), read from Build when it is made.
 */
public class DeviceInfo {
    public String manufacturer = Build.MANUFACTURER;
    public String model = Build.MODEL;
    public String brand = Build.BRAND;
    public String device = Build.DEVICE;
    public String product = Build.PRODUCT;
    public String osVersion = Build.VERSION.RELEASE;
    public int sdkVersion = Build.VERSION.SDK_INT;
    public int appVersion = 96;
}
