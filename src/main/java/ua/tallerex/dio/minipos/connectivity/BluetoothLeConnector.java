/*
 * Turns a GATT link into the stream pair that AbstractConnector promises. connect() builds a pipe,
 * starts the GATT connection and waits on a one-shot latch. The callback releases that latch once
 * notifications are enabled, or on any failure. Notifications are written into the pipe and the
 * caller reads them from its input end. Outgoing bytes are cut into packets, and each packet waits
 * under a lock for its write callback. The callback and caller threads share connected, writeOk
 * and the semaphore. Both close() and a disconnect mark the link down and close the pipe, so
 * readers see end of stream.
 */
package ua.tallerex.dio.minipos.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Link over Bluetooth Low Energy GATT: the device's serial service is the first service that has
 * both a notifying characteristic (device to phone) and a writable one (phone to device).
 * Notifications feed the input stream; writes go out in 20-byte packets, one at a time.
 */
public class BluetoothLeConnector extends AbstractConnector {

    /**
     * Standard client characteristic configuration descriptor; writing the enable value to it
     * makes the device send notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Applies separately to the whole connect handshake and to each packet's write
     * acknowledgement.
     */
    private static final long TIMEOUT_MS = 10000;
    /**
     * Default ATT payload: the 23-byte default MTU minus 3 header bytes, since no larger MTU is
     * requested.
     */
    private static final int PACKET_SIZE = 20;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private PipedOutputStream feed;
    private PipedInputStream input;
    private CountDownLatch ready;
    /**
     * Starts with no permits; onCharacteristicWrite releases one per acknowledged write and send()
     * takes it.
     */
    private final Semaphore written = new Semaphore(0);
    private volatile boolean connected;
    private volatile boolean writeOk;

    public BluetoothLeConnector(Context context, BluetoothAdapter bluetoothAdapter, BluetoothDevice bluetoothDevice) {
        super(context, bluetoothAdapter, bluetoothDevice);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Discovery continues in onServicesDiscovered; if it cannot be started, the latch is
            // released with connected still false, so connect() fails at once.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) {
                    ready.countDown();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Reached on a disconnect or any non-success status, including a failed connection
                // attempt.
                linkDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCharacteristic notify = null;
            // Both picks are reset for each service, so on success the notifying and writable
            // characteristics always come from the same service.
            for (BluetoothGattService service : g.getServices()) {
                notify = null;
                writeCharacteristic = null;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = c;
                    }
                    if (writeCharacteristic == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = c;
                    }
                }
                if (notify != null && writeCharacteristic != null) {
                    break;
                }
            }
            // Example: a device whose notifying and writable characteristics sit in different
            // services matches no service, so connect() fails with no serial service.
            if (status != BluetoothGatt.GATT_SUCCESS || notify == null || writeCharacteristic == null) {
                writeCharacteristic = null;
                ready.countDown();
                return;
            }
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
            // Without the descriptor the link counts as ready at once, and if the descriptor write
            // cannot be queued it fails; otherwise readiness waits for onDescriptorWrite.
            if (config == null || !writeDescriptor(g, config)) {
                connected = config == null;
                ready.countDown();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            connected = status == BluetoothGatt.GATT_SUCCESS;
            ready.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            received(c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            received(value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Set before release, so the waiting send() sees this write's status.
            writeOk = status == BluetoothGatt.GATT_SUCCESS;
            written.release();
        }
    };

    @SuppressWarnings("deprecation")
    private static boolean writeDescriptor(BluetoothGatt g, BluetoothGattDescriptor config) {
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return g.writeDescriptor(config);
    }

    @Override
    public void connect() throws IOException {
        // A fresh pipe and latch on each connect let a reconnect after close() work; up to 4096
        // bytes of notifications queue before received() blocks the callback thread.
        feed = new PipedOutputStream();
        input = new PipedInputStream(feed, 4096);
        ready = new CountDownLatch(1);
        written.drainPermits();
        gatt = bluetoothDevice.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        boolean done;
        try {
            done = ready.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            done = false;
        }
        // done with connected false means a callback reported failure; not done means nothing
        // answered within TIMEOUT_MS.
        if (!done || !connected) {
            close();
            throw new IOException(done ? "Connection failed or no serial service" : "Connection timed out");
        }
    }

    @Override
    public void close() throws IOException {
        connected = false;
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        if (feed != null) {
            feed.close();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (input == null) throw new IOException("Not connected");
        return input;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (gatt == null) throw new IOException("Not connected");
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Example: len 45 at off 0 sends packets of 20, 20 and 5 bytes; len 0 sends
                // nothing.
                for (int i = off; i < off + len; i += PACKET_SIZE) {
                    send(Arrays.copyOfRange(b, i, Math.min(off + len, i + PACKET_SIZE)));
                }
            }
        };
    }

    @SuppressWarnings("deprecation")
    private synchronized void send(byte[] packet) throws IOException {
        BluetoothGatt g = gatt;
        if (g == null || !connected) throw new IOException("Not connected");
        writeCharacteristic.setValue(packet);
        if (!g.writeCharacteristic(writeCharacteristic)) throw new IOException("Write refused");
        try {
            if (!written.tryAcquire(TIMEOUT_MS, TimeUnit.MILLISECONDS)) throw new IOException("Write timed out");
        } catch (InterruptedException e) {
            throw new IOException("Write interrupted");
        }
        if (!writeOk) throw new IOException("Write failed");
    }

    private void received(byte[] value) {
        // Notifications with no value, or arriving before the first connect() made the pipe, are
        // dropped.
        if (value == null || feed == null) return;
        try {
            feed.write(value);
            feed.flush();
        } catch (IOException e) {
            // nobody reads any more
        }
    }

    private void linkDown() {
        // Also releases a connect() that is still waiting, so it fails now instead of timing out.
        connected = false;
        if (ready != null) ready.countDown();
        try {
            if (feed != null) feed.close();
        } catch (IOException ignored) {
        }
    }
}
