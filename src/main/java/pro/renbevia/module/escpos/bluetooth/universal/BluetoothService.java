/*
 * Manages one Bluetooth connection to a printer device and sends it ESC/POS bytes. connect() sets
 * state 2 and starts a ConnectThread, which opens an RFCOMM socket and on success calls
 * connected(); that starts a ConnectedThread holding the socket streams and sets state 3. Each
 * state change is posted to the Handler as a what=1 message with the new state in arg1, and
 * failures also post a what=4 message carrying a "toast" string. write, printImage and printText
 * check for state 3 under the service lock and then hand the bytes to ConnectedThread, and stop()
 * cancels both threads and sets state 0.
 */
package pro.renbevia.module.escpos.bluetooth.universal;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.model.requestDataObjects.printer.Strings;
import pro.renbevia.module.escpos.EscposToByte;
import pro.renbevia.utils.Utils;

public class BluetoothService {
    private static final byte[] CMD_INIT = new byte[]{0x1B, 0x40};
    private static final byte[] CMD_ALIGN_CENTER = new byte[]{0x1B, 0x61, 0x01};
    private static final byte[] CMD_FEED_AND_CUT = new byte[]{0x0A, 0x0A, 0x1D, 0x56, 0x01};
    private static final byte[] CMD_CUT = new byte[]{0x1D, 0x56, 0x01};
    private static final byte[] CMD_MONEY_BOX = new byte[]{27, 112, 0, 30, (byte) -1};

    Logger log = LoggerFactory.getLogger(BluetoothService.class);

    /**
     * Non-null only while a connection attempt is running; ConnectThread clears it under the
     * service lock once its socket connects.
     */
    ConnectThread connectThread;
    ConnectedThread connectedThread;
    BluetoothDevice myDevice;
    /**
     * Values set in this class: 0 after stop(), 2 while connecting, 3 once connected, 1 after a
     * failed or lost connection. Writes are accepted only in 3.
     */
    private int state;
    /**
     * Receives what=1 for state changes (error text in obj when given), what=3 after bytes are
     * written and what=4 with a "toast" bundle on failure.
     */
    private Handler myHandler;
    private EscposToByte escposToByte;

    /**
     * The initial state 0 is assigned directly, so no state message reaches the handler until
     * connect() or stop() is called.
     */
    public BluetoothService(Handler handler, BluetoothDevice device) {
        myHandler = handler;
        myDevice = device;
        state = 0;
        escposToByte = new EscposToByte();
    }

    /**
     * Returns at once; the outcome arrives later as state 3 through connected() or state 1 through
     * connectionFailed().
     */
    public synchronized void connect() {
        log.debug("Connecting to: " + myDevice.getName() + " - " + myDevice.getAddress());
        setState(2);
        connectThread = new ConnectThread(myDevice);
        connectThread.start();
    }


    /**
     * Both threads are closed before state 0 is posted, so a handler reacting to 0 finds no socket
     * open.
     */
    public synchronized void stop() {
        cancelConnectThread();
        cancelConnectedThread();
        setState(0);
    }

    private synchronized void setState(int istate) {
        log.debug("setState() " + state + " -> " + istate);
        state = istate;
        myHandler.obtainMessage(1, istate, -1).sendToTarget();
    }

    private synchronized void setState(int istate, String error) {
        log.debug("setState() " + state + " -> " + istate);
        state = istate;
        myHandler.obtainMessage(1, istate, -1,error).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Runs on the ConnectThread's thread. That thread has already cleared connectThread, so on
     * this path the cancel finds null and the newly connected socket is not closed.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        log.debug("connected to: " + device.getName());
        cancelConnectThread();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        setState(3);
    }

    /**
     * The toast message is posted before the state 1 message, so the handler sees them in that
     * order.
     */
    private void connectionFailed(String errorMsg) {
        log.error("Connection Failed");
        Message msg = myHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Unable to connect");
        msg.setData(bundle);
        myHandler.sendMessage(msg);
        cancelConnectThread();
        setState(1, errorMsg);
    }

    /**
     * State 1 is set before the socket is closed, so a second failing write sees a state other
     * than 3 and does not report the loss again.
     */
    private void connectionLost(String errorMsg) {
        log.error("Connection Lost");
        Message msg = myHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Connection was lost");
        msg.setData(bundle);
        myHandler.sendMessage(msg);

        setState(1,errorMsg);
        cancelConnectedThread();
    }

    private void cancelConnectThread() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private void cancelConnectedThread() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Only the thread reference is read under the lock; the stream write runs outside it, so a
     * slow write does not block getState() or stop().
     */
    public void write(byte[] obj) {
        ConnectedThread r;
        synchronized (this) {
            if (state != 3) {
                log.error("Trying to send but not connected");
                return;
            }
            r = connectedThread;
        }
        r.write(obj);
    }

    /**
     * Same state 3 check as write(); the image is sent on a separate thread, so this returns
     * before printing ends.
     */
    public void printImage(Request request, HtmlImageData data) {
        ConnectedThread r;
        synchronized (this) {
            if (state != 3) {
                log.error("Trying to send but not connected");
                return;
            }
            r = connectedThread;
        }
        r.printImage(request, data);
    }

    /**
     * Same state 3 check as write(); the entries are sent on a separate thread, so this returns
     * before printing ends.
     */
    public void printText(Request request) {
        ConnectedThread r;
        synchronized (this) {
            if (state != 3) {
                log.error("Trying to send but not connected");
                return;
            }
            r = connectedThread;
        }
        r.printText(request);
    }


    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private BluetoothDevice mmDevice;

        /**
         * If socket creation throws, mmSocket stays null, and the first connect() in run() then
         * throws and is handled like any other failed attempt.
         */
        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket temp = null;

            try {
                temp = device.createRfcommSocketToServiceRecord(Constants.myUUID);
            } catch (Exception e) {
                log.error("Create RFcomm socket failed", e);
            }
            mmSocket = temp;
        }

        /**
         * Makes up to three attempts: connect, then after 500 ms the same socket again, then after
         * another 500 ms a new socket on channel 1. Only the second and third exception messages
         * are passed on as the error text.
         */
        public void run() {
            try {
                mmSocket.connect();
            } catch (Exception e) {
                try {
                    Thread.sleep(500);
                    mmSocket.connect();
                } catch (Exception e2) {
                    try {
                        Thread.sleep(500);
                        // fall back to the hidden createRfcommSocket(int) on channel 1
                        mmSocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{Integer.TYPE}).invoke(mmDevice, new Object[]{Integer.valueOf(1)});
                        mmSocket.connect();
                    } catch (Exception e3) {
                        log.error("Unable to connect", e3);
                        try {
                            if (mmSocket != null) mmSocket.close();
                        } catch (IOException ex) {
                            log.error("Unable to close() socket during connection failure", ex);
                        }
                        connectionFailed(e2.getMessage() + "; " + e3.getMessage()+";");
                        return;
                    }
                }
            }

            // Clearing the field before connected() keeps connected() from cancelling this thread
            // and closing the socket it is handing over.
            synchronized (BluetoothService.this) {
                BluetoothService.this.connectThread = null;
            }

            connected(mmSocket, mmDevice);
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                log.error("Close() socket failed", e);
            }
        }

    }

    /**
     * Its streams stay null if fetching them threw; write() then sends nothing.
     */
    public class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final OutputStream mmOutStream;
        private final InputStream mmInStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                log.error("Temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Returns right after logging; writes run on the caller's thread or on threads started by
         * the print methods.
         */
        public void run() {
            log.info("Begin connectedThread");
        }

        /**
         * A what=3 message carrying the buffer is posted only after a successful write. An
         * IOException reports the loss only while state is still 3, so a burst of failures leads
         * to one connectionLost.
         */
        public void write(byte[] buffer) {
            try {
                if (mmOutStream != null) {
                    mmOutStream.write(buffer);
                    myHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
                }
            } catch (IOException e) {
                log.error("Exception during write", e);
                if (BluetoothService.this.getState() == 3) connectionLost(e.getMessage());
            }
        }


        /**
         * Writes straight to the stream instead of through write(). Errors are therefore only
         * logged, without connectionLost, and one what=3 message with no buffer is posted at the
         * end.
         */
        public void printImage(Request request, HtmlImageData data) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Bitmap bitmap = data.getBitmap();
                    try {
                        mmOutStream.write(CMD_INIT);
                        byte[] image = escposToByte.bitmapToByte(bitmap, false, false);
                        mmOutStream.write(image);
                        mmOutStream.write(CMD_CUT);
                        myHandler.obtainMessage(3).sendToTarget();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        log.error(ex.toString());
                    }
                }
            }).start();
        }

        /**
         * Entries are sent in array order, each through write(). A null entry type makes the
         * switch throw; the catch logs it and the rest of the entries, including the final cut,
         * are skipped.
         */
        public void printText(Request request) {
            new Thread(() -> {
                try {
                    write(CMD_INIT);

                    for (int i = 0, n = request.strings.length; n > i; i += 1) {
                        switch (request.strings[i].type) {
                            case "image":
                                // With a null position no alignment command is sent; any value
                                // other than left, center or right sends center.
                                if (request.strings[i].position != null) {
                                    switch (request.strings[i].position) {
                                        case "left":
                                            write(EscposToByte.cmdleft);
                                            break;
                                        case "center":
                                            write(EscposToByte.cmdcenter);
                                            break;
                                        case "right":
                                            write(EscposToByte.cmdright);
                                            break;
                                        default:
                                            write(EscposToByte.cmdcenter);
                                    }
                                }
                                byte[] bitmapArray;
                                bitmapArray = Base64.decode(request.strings[i].value, Base64.DEFAULT);
                                // Data that does not decode to a bitmap writes nothing for this
                                // entry, but the 100 ms pause still happens.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                                if (bitmap != null) {
                                    byte[] image = escposToByte.bitmapToByte(bitmap, false, false);
                                    write(image);
                                }

                                Utils.sleep(100);
                                break;
                            case "text":
                                // A non-empty printer charset selects the four-argument textToByte
                                // overload; a null or empty one uses the overload without a
                                // charset.
                                if (request.printer.charset != null && !request.printer.charset.equals("")) {
                                    String charset = request.printer.charset;
                                    byte[] data = new byte[0];
                                    data = escposToByte.textToByte(request.strings[i].value, request.strings[i].position, request.strings[i].font, charset);
                                    write(data);
                                } else {
                                    write(escposToByte.textToByte(request.strings[i].value, request.strings[i].position, request.strings[i].font));
                                }
                                Utils.sleep(65);
                                break;
                            // Raw bytes are sent unchanged and without a pause. Entry types other
                            // than image, text and byte fall through the switch and are skipped.
                            case "byte":
                                write(request.strings[i].byteValue);
                                break;
                        }
                    }
                    write(CMD_CUT);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    log.error(ex.toString());
                }
            }).start();
        }


        /**
         * The finally block closes the socket even when isConnected() reports false, so a socket
         * that never fully connected is still closed.
         */
        public void cancel() {
            try {
                if (mmSocket.isConnected()) {
                    mmSocket.close();
                }
            } catch (Exception e2) {
                log.error("close() of connect socket failed", e2);
            } finally {
                try {
                    mmSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
