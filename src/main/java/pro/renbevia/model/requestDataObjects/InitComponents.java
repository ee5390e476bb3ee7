package pro.renbevia.model.requestDataObjects;

import com.google.gson.JsonElement;

import pro.renbevia.model.requestDataObjects.customerDisplay.lcd.LcdDisplay;

/**
 * What the page's init(json) configures. Every block is null and every flag false until the JSON
 * sets it; the nested classes are public static because callers build them on their own.
 */
public class InitComponents {
    public Weight weight;
    public boolean dualDisplay;
    public boolean posinLed;
    public boolean smartCubeLed;
    public Atol atol;
    public MiniFP miniFP;
    public IngenicoUa ingenico_ua;
    public MPosPrivat mPosPrivat;
    public SumUp sumup;
    public SmartPos smart_pos;
    public IngenicoAPOS ingenico_apos;
    public IngenicoAPOSPrinter ingenico_apos_printer;
    public Verifone verifone;
    public SSIPrivatBank ssi_privatbank;
    public Ingenico ingenico;
    public SocketServer socket_server;
    public LcdDisplay lcdDisplay;

    public static class Weight {
        public String company;
        public String type;
        public String mode;
        /** "productId_vendorId" of a USB scale, or the serial port. */
        public String connection;

        /** The company, or "" when the page sent none. */
        public String getCompany() {
            return company != null ? company : "";
        }
    }

    public static class Atol {
        public boolean atol;
        /** The driver's settings as the page sent them; toString() gives their JSON. */
        public JsonElement settings;
    }

    public static class MiniFP {
        public boolean miniFP;
        public String connType;
        public String device;
        public String ip;
        public String port;
        public String pass;
    }

    public static class IngenicoUa {
        public boolean ingenico;
        public boolean isPrivatBank;
        public boolean isNoPrinter;
        public String device;
        public String ip;
        public String port;
    }

    public static class MPosPrivat {
        public boolean isUsage;
        public String token;
        public String mac;
    }

    public static class SumUp {
        public boolean isUsage;
        public String currency;
    }

    public static class SmartPos {
        public boolean isUsage;
        public int currency;
    }

    public static class IngenicoAPOS {
        public boolean isUsage;
        public String currency;
    }

    public static class IngenicoAPOSPrinter {
        public boolean isUsage;
    }

    public static class Verifone {
        public boolean isUsage;
        public boolean isPrivatBank;
        public String ip;
        public String port;
        public String device;
        public String model;
        public int currency;
    }

    public static class SSIPrivatBank {
        public boolean isUsage;
        public int currency;
    }

    public static class Ingenico {
        public boolean isUsage;
        public String protocol;
        public String type;
        public String ip;
        public String port;
        public String device;
        public int currency;
    }

    public static class SocketServer {
        public boolean isUsage;
    }
}
