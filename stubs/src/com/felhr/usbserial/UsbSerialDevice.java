/*
 * Stand-in for felHR85's UsbSerial library (com.felhr.usbserial): not served by any registry.
 * There is no USB driver here: the bytes of a serial device are bridged to a TCP address registered
 * for it, so a stand-in terminal, scale or register on this machine answers over "USB".
 * A device is known by "<productId>_<vendorId>", the key the app's settings use; its address is
 * registered with UsbSerialDevice.bridge("1234_5678", "127.0.0.1:7001") or the system property
 * usbserial.bridge.1234_5678=127.0.0.1:7001.
 * open() connects; read(callback) starts a thread that hands each chunk received to the callback;
 * write() sends in the background, in order. syncOpen()/syncRead()/syncWrite() work without threads
 * (timeout 0 waits without end). Line settings are only recorded. With no address registered, or
 * nothing listening there, open() and syncOpen() return false.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final Map<String, String> BRIDGES = new ConcurrentHashMap<>();

    public final String key;
    /** The line settings the app asked for (recorded only). */
    public int baudRate, dataBits, stopBits, parity, flowControl;

    private volatile Socket socket;
    private ExecutorService writer;
    private boolean async;
    private boolean reading;

    /** Bridges the device "productId_vendorId" to "host:port"; null removes the bridge. */
    public static void bridge(String key, String hostPort) {
        if (hostPort == null) BRIDGES.remove(key); else BRIDGES.put(key, hostPort);
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return new UsbSerialDevice(device.getProductId() + "_" + device.getVendorId());
    }

    private UsbSerialDevice(String key) {
        this.key = key;
    }

    private boolean connect() {
        String address = BRIDGES.get(key);
        if (address == null) address = System.getProperty("usbserial.bridge." + key);
        if (address == null) return false;
        int colon = address.lastIndexOf(':');
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 2000);
            socket = s;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public boolean open() {
        async = true;
        reading = false;
        if (!connect()) return false;
        writer = Executors.newSingleThreadExecutor();
        return true;
    }

    public boolean syncOpen() {
        async = false;
        return connect();
    }

    public boolean isOpen() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    public void setBaudRate(int baudRate) { this.baudRate = baudRate; }

    public void setDataBits(int dataBits) { this.dataBits = dataBits; }

    public void setStopBits(int stopBits) { this.stopBits = stopBits; }

    public void setParity(int parity) { this.parity = parity; }

    public void setFlowControl(int flowControl) { this.flowControl = flowControl; }

    /** Starts delivering incoming bytes to the callback; 0 when started, -1 when the port is not open for it. */
    public synchronized int read(final UsbReadCallback callback) {
        final Socket s = socket;
        if (!async || !isOpen() || reading) return -1;
        reading = true;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                InputStream in = s.getInputStream();
                int n;
                while ((n = in.read(buf)) > 0) callback.onReceivedData(Arrays.copyOf(buf, n));
            } catch (IOException ignored) {
                // closed
            }
        }, "usbserial-read-" + key);
        t.setDaemon(true);
        t.start();
        return 0;
    }

    public void write(final byte[] data) {
        final Socket s = socket;
        if (!async || !isOpen()) return;
        writer.execute(() -> {
            try {
                s.getOutputStream().write(data);
                s.getOutputStream().flush();
            } catch (IOException ignored) {
                // closed
            }
        });
    }

    public int syncWrite(byte[] buffer, int timeout) {
        if (!isOpen()) return -1;
        try {
            socket.getOutputStream().write(buffer);
            return buffer.length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Waits up to timeout ms (0: without end) for bytes; the count read, 0 on timeout, -1 when closed. */
    public int syncRead(byte[] buffer, int timeout) {
        if (!isOpen()) return -1;
        try {
            socket.setSoTimeout(timeout);
            return socket.getInputStream().read(buffer);
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Sends what write() still holds (up to 1 s), then closes the connection. */
    public void close() {
        if (writer != null) {
            writer.shutdown();
            try {
                writer.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
