/*
 * Keeps one shared printer link for the whole app. init() first drops any earlier link, then wraps
 * the connector's streams in a ProtocolAdapter. If the device speaks that protocol, the Printer
 * and the EMSR each get their own channel; if not, the Printer uses the raw streams and no EMSR
 * exists. release() clears every handle and closes the connector. All state methods synchronize on
 * the single instance, so init, release and the getters never interleave.
 */
package ua.tallerex.dio.minipos.printer;

import android.util.Log;

import com.datecs.emsr.EMSR;
import com.datecs.printer.Printer;
import com.datecs.printer.ProtocolAdapter;

import java.io.IOException;

import ua.tallerex.dio.minipos.connectivity.AbstractConnector;
import ua.tallerex.dio.minipos.connectivity.AbstractDeviceManager;

/**
 * Holds the one connected printer. With the printer's protocol on, its magnetic stripe reader
 * (EMSR) is there too; otherwise getEMSR() is null.
 */
public class PrinterManager extends AbstractDeviceManager {

    private static final String TAG = "PrinterManager";

    public static final PrinterManager instance = new PrinterManager();

    private transient AbstractConnector connector;
    private transient ProtocolAdapter protocolAdapter;
    private transient Printer printer;
    private transient EMSR emsr;

    private PrinterManager() {
    }

    @Override
    public synchronized void init(AbstractConnector connectorInterface) throws IOException {
        // Releasing first means a repeated init() closes the previous connector before the fields
        // are overwritten.
        release();
        connector = connectorInterface;
        // The adapter is kept even when the protocol is off, so getProtocolAdapter() is non-null
        // after any successful init.
        protocolAdapter = new ProtocolAdapter(connectorInterface.getInputStream(), connectorInterface.getOutputStream());
        if (protocolAdapter.isProtocolEnabled()) {
            ProtocolAdapter.Channel printerChannel = protocolAdapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
            printer = new Printer(printerChannel.getInputStream(), printerChannel.getOutputStream());
            ProtocolAdapter.Channel emsrChannel = protocolAdapter.getChannel(ProtocolAdapter.CHANNEL_EMSR);
            emsr = new EMSR(emsrChannel.getInputStream(), emsrChannel.getOutputStream());
        } else {
            printer = new Printer(connectorInterface.getInputStream(), connectorInterface.getOutputStream());
        }
    }

    @Override
    public synchronized void release() {
        // Only the shared connector is closed; the Printer and EMSR objects are just dropped,
        // since they sit on its streams.
        printer = null;
        emsr = null;
        protocolAdapter = null;
        if (connector != null) {
            try {
                connector.close();
            } catch (IOException e) {
                // A close failure is only logged, so release() still clears the connector and
                // always returns normally.
                Log.d(TAG, "close: " + e.getMessage());
            }
            connector = null;
        }
    }

    /**
     * Not synchronized itself, but it only delegates to the synchronized release().
     */
    public void close() {
        release();
    }

    @Override
    public synchronized boolean isConnected() {
        // The EMSR is not checked, so a printer without the protocol still counts as connected.
        return printer != null && connector != null && connector.isConnected();
    }

    public synchronized Printer getPrinter() {
        return printer;
    }

    public synchronized ProtocolAdapter getProtocolAdapter() {
        return protocolAdapter;
    }

    public synchronized EMSR getEMSR() {
        return emsr;
    }
}
