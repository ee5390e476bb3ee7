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

    public static final int CHANNEL_PRINTER = 1;
    public static final int CHANNEL_EMSR = 2;

    /** A channel of the link; with no protocol to split it, each channel is the link itself. */
    public class Channel {
        public InputStream getInputStream() {
            return in;
        }

        public OutputStream getOutputStream() {
            return out;
        }
    }

    private PrinterListener printerListener;
    private final InputStream in;
    private final OutputStream out;

    public ProtocolAdapter(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public Channel getChannel(int channel) {
        return new Channel();
    }

    public boolean isProtocolEnabled() {
        return false;
    }

    public void setPrinterListener(PrinterListener listener) {
        printerListener = listener;
    }
}
