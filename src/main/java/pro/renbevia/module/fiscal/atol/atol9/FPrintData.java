/*
 * Parses a JSON printer request into FPrinterAtol and copies every field of its nested Settings
 * into a DeviceSettings object while the object is being built, so getSettings can return those
 * settings as XML. The raw JSON string is kept unchanged for getJson. The WebViewSender is not set
 * by the constructor and stays null until setWebViewSender is called.
 */
package pro.renbevia.module.fiscal.atol.atol9;

import com.obvonex.drivers.fptr.settings.DeviceSettings;
import com.google.gson.GsonBuilder;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.fprinter.FPrinterAtol;
import pro.renbevia.model.requestDataObjects.fprinter.Settings;

public class FPrintData {
    private Settings settings;
    private WebViewSender webViewSender;
    private FPrinterAtol fPrinterAtol;
    /**
     * Created in the field initializer so that it already exists when the constructor calls
     * setSettings.
     */
    private DeviceSettings deviceSettings = new DeviceSettings();
    private String json;

    public FPrintData(String json){
        this.json = json;
        this.fPrinterAtol = new GsonBuilder().create().fromJson(json, FPrinterAtol.class);
        // Must run after parsing, because setSettings reads fPrinterAtol.Settings; if the JSON has
        // no Settings object, reading its fields throws NullPointerException.
        setSettings();
    }

    public String getJson() {
        return json;
    }

    public FPrinterAtol getFPrinterAtol() {
        return fPrinterAtol;
    }

    public WebViewSender getWebViewSender() {
        return webViewSender;
    }

    public void setWebViewSender(WebViewSender webViewSender) {
        this.webViewSender = webViewSender;
    }

    private void setSettings() {
        settings = fPrinterAtol.Settings;

        // Each DeviceSettings key is the same text as the Settings field it copies, so adding a
        // setting needs both a field and a matching set call here.
        deviceSettings.set("Model", settings.Model);
        deviceSettings.set("Bits", settings.Bits);
        deviceSettings.set("Pid", settings.Pid);
        deviceSettings.set("Parity", settings.Parity);

        deviceSettings.set("IPPort", settings.IPPort);
        deviceSettings.set("TTYSuffix", settings.TTYSuffix);
        deviceSettings.set("MACAddress", settings.MACAddress);
        deviceSettings.set("Vid", settings.Vid);

        deviceSettings.set("Protocol", settings.Protocol);
        deviceSettings.set("UserPassword", settings.UserPassword);
        deviceSettings.set("Port", settings.Port);
        deviceSettings.set("ConnectionType", settings.ConnectionType);

        deviceSettings.set("AccessPassword", settings.AccessPassword);
        deviceSettings.set("DeviceName", settings.DeviceName);
        deviceSettings.set("StopBits", settings.StopBits);
        deviceSettings.set("AutoEnableBluetooth", settings.AutoEnableBluetooth);

        deviceSettings.set("OfdPort", settings.OfdPort);
        deviceSettings.set("IPAddress", settings.IPAddress);
        deviceSettings.set("BaudRate", settings.BaudRate);
        deviceSettings.set("AutoDisableBluetooth", settings.AutoDisableBluetooth);

    }

    public String getSettings(){
        // Builds the XML on every call from the values that setSettings stored at construction.
        return deviceSettings.toXML();
    }

}
