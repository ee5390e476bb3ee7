package pro.renbevia.module.escpos.bluetooth.universal;

import java.util.UUID;

public class Constants {
    /**
     * Serial Port Profile (SPP) service UUID of Bluetooth printers.
     */
    public static final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
