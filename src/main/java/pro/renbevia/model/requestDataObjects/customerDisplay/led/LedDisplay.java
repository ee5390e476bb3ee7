/*
 * LED display configuration: a usage flag, a driver type and a connection string.
 */
package pro.renbevia.model.requestDataObjects.customerDisplay.led;

public class LedDisplay {
    public boolean isUsage;
    public String ledDriverType;
    public String deviceConn;
}
