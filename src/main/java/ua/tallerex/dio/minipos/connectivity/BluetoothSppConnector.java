/*
 * Opens a classic Bluetooth RFCOMM socket to one device's Serial Port Profile service and hands
 * out its streams. connect() blocks until the socket is up or throws, and close() drops the socket
 * so a later connect() can open a new one.
 */
package ua.tallerex.dio.minipos.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Link over a classic Bluetooth RFCOMM socket to the device's Serial Port Profile service.
 */
public class BluetoothSppConnector extends AbstractConnector {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;

    public BluetoothSppConnector(Context context, BluetoothAdapter bluetoothAdapter, BluetoothDevice bluetoothDevice) {
        super(context, bluetoothAdapter, bluetoothDevice);
    }

    @Override
    public void connect() throws IOException {
        try {
            // A running discovery slows the connection down.
            bluetoothAdapter.cancelDiscovery();
        } catch (SecurityException e) {
            // no scan permission: nothing to cancel from here
        }
        // The socket is kept only after a successful connect; on failure it is closed and the
        // original exception is rethrown, leaving the connector unconnected.
        BluetoothSocket s = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            s.connect();
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        socket = s;
    }

    @Override
    public void close() throws IOException {
        // Nulled before closing, so isConnected() and the stream getters fail at once and a
        // repeated close() does nothing.
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public boolean isConnected() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (socket == null) throw new IOException("Not connected");
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (socket == null) throw new IOException("Not connected");
        return socket.getOutputStream();
    }
}
