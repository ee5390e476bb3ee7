/*
 * Connection options, all plain strings with no validation or defaults.
 */
package pro.renbevia.model.requestDataObjects.dataObjects;

public class ConnectionParams {
    public String systemPrinter;
    public String ip;
    public String pass;
    public String usb;
    public String comport;
}
