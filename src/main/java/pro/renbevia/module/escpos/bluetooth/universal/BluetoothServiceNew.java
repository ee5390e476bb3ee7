/*
 * Drives one ESC/POS print job over a Bluetooth RFCOMM connection to a single device and reports
 * progress to an Android Handler. connect() starts a ConnectThread that opens the socket, retrying
 * once and then falling back to a socket made by reflection on channel 1. On success, connected()
 * wraps the socket in a ConnectedThread and moves the shared state to 3. The print methods check
 * that state under the object lock, then hand the request to the ConnectedThread, whose methods
 * each write on their own background thread. Every pass except the image-only XPrinter pass closes
 * the connection with stopMy() when done. State changes reach the handler as message 1 with the
 * new state in arg1, message 3 marks a finished image write, and message 4 carries a toast text.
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
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.model.requestDataObjects.printer.Strings;
import pro.renbevia.module.escpos.EscposToByte;
import pro.renbevia.utils.Utils;

public class BluetoothServiceNew {
    Logger log = LoggerFactory.getLogger(BluetoothService.class);
    /**
     * Receives every state and progress message; it must be non-null, since setState and
     * connectionFailed use it without a check.
     */
    private Handler myHandler;
    BluetoothDevice myDevice;
    /**
     * Set by connected() and cleared by stopMy(); the print methods copy it under the lock before
     * use.
     */
    ConnectedThread connectedThread;
    /**
     * Non-null from connect() until the connect attempt finishes or fails, or until stopMy()
     * cancels it.
     */
    ConnectThread connectThread;
    private EscposToByte escposToByte;


    /**
     * Only stores the device and handler; no socket is created until connect() builds a
     * ConnectThread.
     */
    public BluetoothServiceNew(Handler handler, BluetoothDevice myDevice) {
        myHandler = handler;
        this.myDevice = myDevice;
        escposToByte = new EscposToByte();
    }

    /**
     * Posts state 2 before the ConnectThread starts, so the handler can show "connecting" while
     * the blocking socket connect runs.
     */
    public synchronized void connect() {
        log.debug("Connecting to: " + myDevice.getName() + " - " + myDevice.getAddress());
        // connecting
        setState(2);
        connectThread = new ConnectThread(myDevice);
        connectThread.start();
    }

    /**
     * Closes whichever socket is open, in the connecting or connected phase, and posts state 0;
     * the print worker threads call this in their finally blocks, so the connection ends after
     * each job.
     */
    public synchronized void stopMy() {
        cancelConnectThread();
        cancelConnectedThread();
        // none
        setState(0);
    }

    /**
     * Shared connection state: 0 none, 1 failed, 2 connecting, 3 connected, as the comments at
     * each setState call mark; read and written only under this object's lock.
     */
    private int state = 0;

    /**
     * Each change is also posted to the handler as message 1, with the new state in arg1 and -1 in
     * arg2.
     */
    private synchronized void setState(int stateNew) {
        log.debug("setState() " + state + " -> " + stateNew);
        state = stateNew;
        // message 1: state change
        myHandler.obtainMessage(1, stateNew, -1).sendToTarget();
    }

    /**
     * Same as setState(int), but attaches the error text as the message object; it is used only
     * for the failed state.
     */
    private synchronized void setState(int stateNew, String errorString) {
        log.debug("setState() " + state + " -> " + stateNew);
        state = stateNew;
        myHandler.obtainMessage(1, stateNew, -1, errorString).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Called from the ConnectThread once the socket is open. The ConnectedThread is created before
     * state 3 is posted, so a handler reacting to state 3 can already print through it.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        log.debug("connected to: " + device.getName());
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        // connected
        setState(3);
    }

    /**
     * Runs on the ConnectThread after all three connect attempts fail; the toast message (what 4,
     * bundle key "toast") is posted before the failed state.
     */
    private void connectionFailed(String errorString) {
        log.error("Connection Failed");
        // message 4: toast
        Message message = myHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Unable to connect");
        message.setData(bundle);
        myHandler.sendMessage(message);

        // connection failed
        setState(1, errorString);
        // Also clears connectThread, so a later stopMy() finds nothing left to cancel.
        BluetoothServiceNew.this.cancelConnectThread();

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
     * Checks the state and captures connectedThread under the lock, then waits 3000 ms on a new
     * thread, so the call returns at once; printImageNew starts yet another thread for the actual
     * write.
     */
    public void printImage(Request request, HtmlImageData hiData) {
        ConnectedThread r;
        synchronized (this) {
            if (state != 3) {
                log.error("Trying to send but not connected");
                return;
            }
            // Copying the reference keeps the delayed write bound to this connection even if
            // stopMy() nulls the field meanwhile.
            r = connectedThread;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.sleep(3000L);
                r.printImageNew(request, hiData);
            }
        }).start();
    }

    /**
     * Unlike printImage there is no delay: the writer thread inside ConnectedThread.printText
     * starts at once.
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


    /**
     * Starts the image pass first and, 3000 ms later on the same helper thread, the byte and text
     * pass; each pass writes on its own thread to the same stream, and only the text pass ends the
     * connection.
     */
    public void printTextXPrinter(Request request) {
        ConnectedThread r;
        synchronized (this) {
            if (state != 3) {
                log.error("Trying to send but not connected");
                return;
            }
            r = connectedThread;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                r.printImageForXPrinter(request);
                Utils.sleep(3000L);
                r.printTextForXPrinter(request);
            }
        }).start();
    }

    /**
     * Holds the open socket's streams. Its run() only logs, so this thread reads nothing, and all
     * writing happens on the threads started by the print methods.
     */
    public class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // A failure here is only logged, and the constructor still completes with null
            // streams.
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                log.error("Temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;

        }

        @Override
        public void run() {
            log.info("Begin connectedThread");
        }


        /**
         * Prints hiData's bitmap and cuts: reset, convert, init, center, image bytes, cut, reset
         * again. After a 50 ms pause it posts message 3, and the connection is closed whatever
         * happened.
         */
        public void printImageNew(Request request, HtmlImageData hiData) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp = hiData.getBitmap();
                    try {
                        mmOutStream.write(new byte[]{0x1B, '@'});
                        byte[] bytes = escposToByte.bitmapToByte(bmp, false, false);

                        mmOutStream.write(CMD_INIT);
                        mmOutStream.write(CMD_ALIGN_CENTER);
                        mmOutStream.write(bytes);
                        mmOutStream.write(CMD_CUT);
                        mmOutStream.write(new byte[]{0x1B, '@'});

                        Thread.sleep(50);

                        // message 3: written
                        myHandler.obtainMessage(3)
                                .sendToTarget();
                    } catch (Exception e) {
                        // Any exception, such as one from a null bitmap or stream, is only
                        // printed. Message 3 is then not sent, but finally still calls stopMy().
                        e.printStackTrace();
                    } finally {
                        stopMy();
                    }
                }
            }).start();
        }

        /**
         * Walks request.strings in order on a new thread after one ESC @ reset. "byte" items are
         * written raw, "text" items are encoded by EscposToByte, and "image" items are
         * Base64-decoded bitmaps. Any other type writes nothing, and a single cut follows the last
         * item.
         */
        public void printText(Request request) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mmOutStream.write(new byte[]{0x1B, '@'});

                        int len = request.strings.length;

                        // For example, the items text, byte, image produce: reset, text bytes, 50
                        // ms, raw bytes, 50 ms, alignment plus image bytes, then the cut.
                        for (int i = 0; i < len; i++) {

                            Strings strings = request.strings[i];

                            // A null type makes this String switch throw NullPointerException,
                            // which the catches below do not handle; the finally block still
                            // closes the connection.
                            switch (strings.type) {
                                case "byte":
                                    System.out.println(Arrays.toString(strings.byteValue));
                                    mmOutStream.write(strings.byteValue);
                                    // The 50 ms pause after each byte or text item paces the
                                    // writes; image items get no pause.
                                    Thread.sleep(50);
                                    break;

                                case "text":
                                    System.out.println(strings.type);
                                    byte[] bytes;

                                    // A null or empty printer charset selects the textToByte
                                    // overload without a charset argument.
                                    if (request.printer.charset != null && !request.printer.charset.equals("")) {
                                        String charset = request.printer.charset;
                                        bytes = escposToByte.textToByte(strings.value, strings.position, strings.font, charset);
                                        mmOutStream.write(bytes);
                                    } else {
                                        bytes = escposToByte.textToByte(strings.value, strings.position, strings.font);
                                        mmOutStream.write(bytes);
                                    }

                                    Thread.sleep(50);
                                    break;

                                case "image":
                                    System.out.println(strings.type);


                                    //ESCPOS COMMAND FOR ALIGNING

                                    if (strings.position != null) {
                                        switch (strings.position) {
                                            case "left":
                                                mmOutStream.write(EscposToByte.cmdleft);
                                                break;
                                            case "center":
                                                mmOutStream.write(EscposToByte.cmdcenter);
                                                break;
                                            case "right":
                                                mmOutStream.write(EscposToByte.cmdright);
                                                break;
                                            default:
                                                mmOutStream.write(EscposToByte.cmdcenter);
                                                break;
                                        }
                                    }

                                    //decode bitmap from BASE64Encoded
                                    byte[] decodedString = Base64.decode(request.strings[i].value, Base64.DEFAULT);
                                    // Invalid Base64 makes decode throw IllegalArgumentException,
                                    // which is not caught here. decodeByteArray returns null for
                                    // bytes that are not a decodable image, and then only the
                                    // alignment command is written for this item.
                                    Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                                    if (bmp != null) {

                                        //convert bitmap to ESCPOS bytes
                                        byte[] bytesBmp = escposToByte.bitmapToByte(bmp, false, false);

                                        //INITIALIZE
                                        mmOutStream.write(CMD_INIT);

                                        // ALIGN CENTER
                                        mmOutStream.write(CMD_ALIGN_CENTER);

                                        // WRITE IMAGE BYTES TO PRINTER
                                        mmOutStream.write(bytesBmp);
                                    }
                                    break;
                            }


                        }
                        mmOutStream.write(CMD_CUT);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after failures too, so every printText job ends with the socket
                        // closed and state 0 posted.
                        stopMy();
                    }
                }
            }).start();


        }


        /**
         * Closes the socket; the close is repeated in finally, so it is attempted again even when
         * an earlier close throws, and errors are only logged or printed.
         */
        public void cancel() {
            try {
                if (mmSocket.isConnected()) {
                    mmSocket.close();
                }
                mmSocket.close();
            } catch (IOException e) {
                log.error("close() of connect socket failed", e);
            } finally {
                try {
                    mmSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Same walk as printText, but only "byte" and "text" items are written; image items are
         * left to printImageForXPrinter.
         */
        public void printTextForXPrinter(Request request) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mmOutStream.write(new byte[]{0x1B, '@'});

                        int len = request.strings.length;

                        for (int i = 0; i < len; i++) {

                            Strings strings = request.strings[i];

                            switch (strings.type) {
                                case "byte":
                                    System.out.println(Arrays.toString(strings.byteValue));
                                    mmOutStream.write(strings.byteValue);
                                    Thread.sleep(50);
                                    break;

                                case "text":
                                    System.out.println(strings.type);
                                    byte[] bytes;

                                    if (request.printer.charset != null && !request.printer.charset.equals("")) {
                                        String charset = request.printer.charset;
                                        bytes = escposToByte.textToByte(strings.value, strings.position, strings.font, charset);
                                        mmOutStream.write(bytes);
                                    } else {
                                        bytes = escposToByte.textToByte(strings.value, strings.position, strings.font);
                                        mmOutStream.write(bytes);
                                    }

                                    Thread.sleep(50);
                                    break;

                            }

                        }
                        mmOutStream.write(CMD_CUT);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        stopMy();
                    }
                }
            }).start();


        }

        /**
         * Writes only the "image" items, with the same alignment, decode and centering steps as
         * printText, then one cut. It sleeps nowhere, so only IOException is caught, and it has no
         * finally, which leaves the connection open.
         */
        public void printImageForXPrinter(Request request) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mmOutStream.write(new byte[]{0x1B, '@'});

                        int len = request.strings.length;

                        for (int i = 0; i < len; i++) {

                            Strings strings = request.strings[i];

                            switch (strings.type) {
                                case "image":


                                    System.out.println(strings.type);


                                    //ESCPOS COMMAND FOR ALIGNING

                                    if (strings.position != null) {
                                        switch (strings.position) {
                                            case "left":
                                                mmOutStream.write(EscposToByte.cmdleft);
                                                break;
                                            case "center":
                                                mmOutStream.write(EscposToByte.cmdcenter);
                                                break;
                                            case "right":
                                                mmOutStream.write(EscposToByte.cmdright);
                                                break;
                                            default:
                                                mmOutStream.write(EscposToByte.cmdcenter);
                                                break;
                                        }
                                    }

                                    //decode bitmap from BASE64Encoded
                                    byte[] decodedString = Base64.decode(request.strings[i].value, Base64.DEFAULT);
                                    Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                                    if (bmp != null) {

                                        //convert bitmap to ESCPOS bytes
                                        byte[] bytesBmp = escposToByte.bitmapToByte(bmp, false, false);

                                        //INITIALIZE
                                        mmOutStream.write(CMD_INIT);

                                        // ALIGN CENTER
                                        mmOutStream.write(CMD_ALIGN_CENTER);

                                        // WRITE IMAGE BYTES TO PRINTER
                                        mmOutStream.write(bytesBmp);
                                    }
                                    break;
                            }

                        }
                        mmOutStream.write(CMD_CUT);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();


        }
    }

    /**
     * Opens the RFCOMM socket on its own thread, because BluetoothSocket.connect() blocks until it
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {

        private BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmpSocket = null;
            try {
                // Uses the service UUID from Constants. If creation fails, mmSocket stays null and
                // the first connect in run() throws, which leads into the retry path.
                tmpSocket = mmDevice.createRfcommSocketToServiceRecord(Constants.myUUID);
            } catch (Exception e) {
                log.error("Create RFcomm socket failed", e);
            }
            mmSocket = tmpSocket;
        }

        @Override
        public void run() {
            // Three tries: the UUID socket, the same socket again after 500 ms, then a socket made
            // by reflection on channel 1.
            try {
                mmSocket.connect();
            } catch (Exception e) {
                try {
                    Thread.sleep(500);
                    mmSocket.connect();
                } catch (Exception e1) {
                    try {
                        // fall back to the hidden createRfcommSocket(int) on channel 1
                        Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                        mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                        mmSocket.connect();
                    } catch (SocketException e33) {
                        e33.printStackTrace();
                    } catch (SocketTimeoutException e33) {
                        e33.printStackTrace();
                    } catch (Exception e2) {
                        log.error("Unable to connect", e2);
                        try {
                            if (mmSocket != null) mmSocket.close();
                        } catch (IOException e3) {
                            log.error("Unable to close() socket during connection failure", e3);
                        }
                        // For example, the messages "a" and "b" give the text "a; b;"; the first
                        // attempt's exception is not included.
                        connectionFailed(e1.getMessage() + "; " + e2.getMessage() + ";");
                        return;
                    }
                }

            }

            //Reset the ConnectThread because we're done
            synchronized (BluetoothServiceNew.this) {
                connectThread = null;
            }
            //Start the connected thread

            connected(mmSocket, mmDevice);
        }

        /**
         * Called through cancelConnectThread(); closing the socket makes a connect() still
         * blocking in run() fail.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                log.error("Close() socket failed", e);
            }
        }
    }

    /**
     * Command bytes shared by the print methods; CMD_INIT is ESC @, which resets the printer.
     */
    private static final byte[] CMD_INIT = new byte[]{0x1B, '@'};
    private static final byte[] CMD_ALIGN_CENTER = new byte[]{0x1B, 'a', 0x01}; ///027 097 001.
    private static final byte[] CMD_FEED_AND_CUT = new byte[]{0x0A, 0x0A, 0x1D, 0x56, 0x01}; // LF. LF. GS V 001 Gives some extra feed and cut the piece of paper
    private static final byte[] CMD_CUT = new byte[]{0x1D, 0x56, 0x01}; // GS V 001 Cut the piece of the paper.
    private static final byte[] CMD_CUT_PART = new byte[]{0x1B, 'm'};
    private static final byte[] CMD_CUT_FULL = new byte[]{0x1B, 'i'};
    private static final byte[] CMD_MONEY_BOX = new byte[]{0x1B, 0x70, 0x00, 0x1E, (byte) 0xFF};
}
