/*
 * Device connection settings for the fiscal printer. Every value is a String, including numeric
 * ones such as BaudRate, Bits and IPPort, and the Bluetooth flags. Consumers must therefore parse
 * them, and a null simply means not supplied.
 */
package pro.renbevia.model.requestDataObjects.fprinter;

public class Settings {
    public String Protocol;
    public String Model;
    public String DeviceName;
    public String Port;
    public String BaudRate;
    public String Bits;
    public String StopBits;
    public String Parity;
    public String UserPassword;
    public String TTYSuffix;
    public String IPAddress;
    public String IPPort;
    public String ConnectionType;
    public String MACAddress;
    public String Pid;
    public String Vid;
    public String AutoEnableBluetooth;
    public String AutoDisableBluetooth;
    public String AccessPassword;
    public String OfdPort;
}
