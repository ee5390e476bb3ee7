package pro.renbevia.module.banking.ingenico.bpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Companion link to a card terminal paired over Bluetooth, used by BPOSLib when no network address
 * is configured. The PCL service here is a bridge, one per app like a service: it listens on
 * 127.0.0.1:9599 and carries the bytes of each connection to and from the chosen terminal over an
 * RFCOMM serial-port link. refreshTerminalsList names the paired devices; setDevice picks one of
 * that list by index.
 */
public class IngenicoSdk {
    static final int PCL_PORT = 9599;
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static Logger log = LoggerFactory.getLogger(IngenicoSdk.class);

    private static ServerSocket server;
    private static volatile BluetoothDevice device;
    private static volatile BluetoothSocket link;
    private static volatile Socket client;

    /**
     * Set to 1 by the caller when it started the PCL service, so release stops it.
     */
    public int mReleaseService;
    /**
     * No USB companion link is kept here, so no USB receiver is registered and this stays null.
     */
    public BroadcastReceiver mUsbReceiver;

    private final Activity activity;
    private final List<BluetoothDevice> terminals = new ArrayList<>();
    private BroadcastReceiver stateReceiver;

    public IngenicoSdk(Activity activity) {
        this.activity = activity;
    }

    /**
     * Names of the paired Bluetooth devices; empty without an adapter or the permission.
     */
    public List<String> refreshTerminalsList(String tag) {
        List<String> names = new ArrayList<>();
        terminals.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null) {
                for (BluetoothDevice d : adapter.getBondedDevices()) {
                    terminals.add(d);
                    names.add(d.getName());
                }
            }
        } catch (SecurityException e) {
            log.error(tag + ": no Bluetooth permission");
        }
        log.debug(tag + ": terminals " + names);
        return names;
    }

    /**
     * Chooses a terminal of the last list; a link to another terminal is closed.
     */
    public void setDevice(int index) {
        BluetoothDevice d = terminals.get(index);
        if (!d.equals(device)) {
            releaseService();
            device = d;
        }
    }

    public void startPclService() {
        synchronized (IngenicoSdk.class) {
            if (server != null) return;
            try {
                final ServerSocket ss = new ServerSocket(PCL_PORT, 1, InetAddress.getByName("127.0.0.1"));
                server = ss;
                new Thread(() -> bridge(ss), "pcl-bridge").start();
            } catch (IOException e) {
                log.error("PCL service: " + e.getMessage());
            }
        }
    }

    public void stopPclService() {
        synchronized (IngenicoSdk.class) {
            close(server);
            server = null;
            close(client);
        }
    }

    public void restartPclService() {
        stopPclService();
        startPclService();
    }

    /**
     * Opens the link to the chosen terminal in the background, if none is open.
     */
    public void initService() {
        if (device != null && !isCompanionConnected()) {
            new Thread(IngenicoSdk::openLink, "pcl-link").start();
        }
    }

    public void releaseService() {
        BluetoothSocket l = link;
        link = null;
        close(l);
    }

    public boolean isCompanionConnected() {
        BluetoothSocket l = link;
        return l != null && l.isConnected();
    }

    public String getTermInfo() {
        BluetoothDevice d = device;
        String info = "";
        try {
            info = d.getName() + " " + d.getAddress();
        } catch (SecurityException e) {
            log.error("no Bluetooth permission");
        }
        log.debug("terminal: " + info);
        return info;
    }

    /**
     * Drops the link when the chosen terminal disconnects, so the next connection reopens it.
     */
    public void initStateReceiver() {
        if (stateReceiver != null) return;
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d != null && d.equals(device)) {
                    releaseService();
                }
            }
        };
        activity.registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    public void releaseStateReceiver() {
        if (stateReceiver != null) {
            activity.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    private static synchronized boolean openLink() {
        if (link != null && link.isConnected()) return true;
        BluetoothDevice d = device;
        if (d == null) return false;
        try {
            final BluetoothSocket s = d.createRfcommSocketToServiceRecord(SERIAL_PORT);
            s.connect();
            link = s;
            new Thread(() -> fromTerminal(s), "pcl-link").start();
            return true;
        } catch (IOException | SecurityException e) {
            log.error("terminal link: " + e.getMessage());
            return false;
        }
    }

    // Terminal -> the connection being served (dropped while there is none).
    private static void fromTerminal(BluetoothSocket s) {
        byte[] buf = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                Socket c = client;
                if (c != null) {
                    try {
                        c.getOutputStream().write(buf, 0, n);
                    } catch (IOException ignored) {
                        // the connection closed; its reader ends it
                    }
                }
            }
        } catch (IOException e) {
            log.debug("terminal link closed");
        }
        if (link == s) link = null;
        close(s);
    }

    // Serves one connection at a time: its bytes go to the terminal.
    private static void bridge(ServerSocket ss) {
        while (!ss.isClosed()) {
            try (Socket c = ss.accept()) {
                if (!openLink()) continue;
                client = c;
                InputStream in = c.getInputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    BluetoothSocket l = link;
                    if (l == null) break;
                    l.getOutputStream().write(buf, 0, n);
                }
            } catch (IOException e) {
                log.debug("PCL service: " + e.getMessage());
            }
            client = null;
        }
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
