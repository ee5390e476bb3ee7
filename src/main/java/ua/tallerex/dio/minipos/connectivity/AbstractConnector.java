package ua.tallerex.dio.minipos.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte link to a Bluetooth device. connect() blocks until the link is up; the device managers
 * then talk over its streams.
 */
public abstract class AbstractConnector {

    protected final Context context;
    protected final BluetoothAdapter bluetoothAdapter;
    protected final BluetoothDevice bluetoothDevice;

    protected AbstractConnector(Context context, BluetoothAdapter bluetoothAdapter, BluetoothDevice bluetoothDevice) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.bluetoothDevice = bluetoothDevice;
    }

    public abstract void connect() throws IOException;

    public abstract void close() throws IOException;

    public abstract boolean isConnected();

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }
}
