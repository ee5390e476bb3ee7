/*
 * Stand-in for the Datecs printer SDK's protocol adapter (com.datecs.printer): not served by any
 * registry. It finds no Datecs protocol on the link (the stand-in speaks none), so the printer is
 * used in plain mode and no state events come.
 */
package com.datecs.printer;

import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolAdapter {

    public interface PrinterListener {
        void onThermalHeadStateChanged(boolean overheated);

        void onPaperStateChanged(boolean paperOut);

        void onBatteryStateChanged(boolean lowBattery);
    }

    private PrinterListener printerListener;

    public ProtocolAdapter(InputStream in, OutputStream out) {
    }

    public boolean isProtocolEnabled() {
        return false;
    }

    public void setPrinterListener(PrinterListener listener) {
        printerListener = listener;
    }
}
