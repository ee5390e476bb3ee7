package ua.tallerex.dio.minipos.pinpad;

import android.util.Log;

import com.datecs.pinpad.DeviceInfo;
import com.datecs.pinpad.Pinpad;

import java.io.IOException;

import ua.tallerex.dio.minipos.connectivity.AbstractConnector;
import ua.tallerex.dio.minipos.connectivity.AbstractDeviceManager;

/**
 * Holds the one connected pinpad: its link, its identification and whether the server allowed
 * it (bind).
 */
public class PinpadManager extends AbstractDeviceManager {

    private static final String TAG = "PinpadManager";

    public static final PinpadManager instance = new PinpadManager();

    private transient AbstractConnector connector;
    private transient Pinpad pinpad;
    private transient DeviceInfo deviceInfo;
    private boolean allowed;

    private PinpadManager() {
    }

    /**
     * Opens the pinpad on a connected link and reads its identification.
     */
    @Override
    public synchronized void init(AbstractConnector connectorInterface) throws IOException {
        release();
        connector = connectorInterface;
        pinpad = new Pinpad(connectorInterface.getInputStream(), connectorInterface.getOutputStream());
        deviceInfo = pinpad.getIdentification();
    }

    /**
     * Closes the pinpad and its link; it must be connected and allowed again before use.
     */
    @Override
    public synchronized void release() {
        allowed = false;
        deviceInfo = null;
        if (pinpad != null) {
            pinpad.close();
            pinpad = null;
        }
        if (connector != null) {
            try {
                connector.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e.getMessage());
            }
            connector = null;
        }
    }

    @Override
    public synchronized boolean isConnected() {
        try {
            return pinpad != null && connector != null && connector.isConnected() && pinpad.isActive();
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized Pinpad pinpad() {
        return pinpad;
    }

    public synchronized DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public synchronized void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public synchronized boolean isAllowed() {
        return allowed;
    }

    /**
     * The pinpad's idle screen.
     */
    public void initScreen(Pinpad pinpad) throws IOException {
        pinpad.uiDrawString("Ready");
    }

    /**
     * Tells the cardholder to act at the pinpad (e.g. insert the chip card); errors are only logged.
     */
    public void beepAttention() {
        Pinpad p = pinpad();
        if (p == null) {
            return;
        }
        try {
            p.sysBeep(2700, 300);
        } catch (IOException e) {
            Log.d(TAG, "beepAttention: " + e.getMessage());
        }
    }
}
