/*
 * Customer LCD configuration: a usage flag, display strings, driver type and connection.
 */
package pro.renbevia.model.requestDataObjects.customerDisplay.lcd;

public class LcdDisplay {
    public boolean isUsage;
    public String logo;
    public String currency;
    public String lcdDriverType;
    public String deviceConn;
    public String sumStr;
    public String changeStr;
}
