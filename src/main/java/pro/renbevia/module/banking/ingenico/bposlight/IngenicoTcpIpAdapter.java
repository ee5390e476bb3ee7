/*
 * Runs one card-terminal operation per JSON request (payment, void or shift close) over a TCP
 * socket, and reports back to the web view as JavaScript calls to success, error or status.
 * processJson starts a worker thread that connects, parses the request and runs the chosen
 * operation. Each operation starts readLoop, which reads raw chunks while isReading is set and
 * sorts them into single control bytes or whole frames in mesList. read() then waits for the next
 * unread entry and copies it into mes, with readCount as the cursor. isRunning blocks a second
 * request while one is running and keeps the reader alive, and destroy and clear reset the socket
 * and buffers between requests.
 */
package pro.renbevia.module.banking.ingenico.bposlight;

import com.google.common.primitives.Bytes;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bposlight.Ingenico;
import pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.ResultData;
import pro.renbevia.utils.Utils;

public class IngenicoTcpIpAdapter {
    static Logger log = LoggerFactory.getLogger(IngenicoTcpIpAdapter.class);
    private static final Gson gson = new Gson();
    /**
     * These codes choose which page callback sendResult emits.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_STATUS = 2;
    /**
     * Link-level control bytes: a chunk holding one of these, outside a frame, is stored as a
     * one-byte message.
     */
    private static final byte EOT = 0x04;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private WebViewSender webViewSender = null;
    private final IngenicoUtils ingenicoUtils = new IngenicoUtils();
    private Socket socket = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;
    /**
     * Last message taken by read(); isSuccess, isACK and the result parsers all inspect it.
     */
    private byte[] mes = null;
    /**
     * True while a request is in progress; readLoop keeps running only while it stays true, and
     * setting it false ends that thread.
     */
    private volatile boolean isRunning = false;
    /**
     * Raised only while read() waits, so readMes blocks on the socket only when a reply is
     * expected.
     */
    private volatile boolean isReading = false;
    private InitComponents.Ingenico ingenico = null;
    /**
     * Index of the next unread entry in mesList; clear resets it to 0.
     */
    private int readCount = 0;

    /**
     * The underscored lists are only touched through the synchronized wrappers below, because the
     * reader thread adds to them while the worker thread reads.
     */
    private final List<byte[]> _mesList = new ArrayList<>();
    private final List<byte[]> _mesPartsList = new ArrayList<>();
    private final List<byte[]> mesList = Collections.synchronizedList(_mesList);
    private final List<byte[]> mesPartsList = Collections.synchronizedList(_mesPartsList);

    public IngenicoTcpIpAdapter(WebViewSender webViewSender, InitComponents.Ingenico ingenico) {
        this.webViewSender = webViewSender;
        this.ingenico = ingenico;
    }

    /**
     * Returns at once; if a request is already running, the new json is dropped with no callback.
     */
    public void processJson(final String json) {
        log.debug("JSON: " + json);
        if (!isRunning) {
            isRunning = true;
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Closes any earlier socket and clears the buffers, so readCount
                            // starts at 0 for this request.
                            destroy();

                            InetAddress addr = InetAddress.getByName(ingenico.ip);
                            socket = new Socket(addr, Integer.parseInt(ingenico.port));
                            // With a 120000 ms timeout, a silent terminal makes in.read throw
                            // after two minutes; readMes catches that and calls destroy.
                            socket.setSoTimeout(120000);
                            InputStream is = socket.getInputStream();
                            OutputStream os = socket.getOutputStream();
                            in = new DataInputStream(is);
                            out = new DataOutputStream(os);

                            Utils.sleep(250);

                            CardPaymentRequest cardPaymentRequest = gson.fromJson(json, CardPaymentRequest.class);
                            Ingenico ri = cardPaymentRequest.ingenico_bposlight;

                            // An unknown command matches no case, so no callback is sent and the
                            // connection is closed below.
                            switch (ri.command) {
                                case "cardPayment":
                                    purchase(cardPaymentRequest);
                                    break;
                                case "cardVoid":
                                    // The stored invoice is parsed as an int; a non-numeric value
                                    // throws and is reported as an error.
                                    Void(Integer.parseInt(ri.refundData.getInvoice()), ri.refundData.getMerchantID());
                                    break;
                                case "closeShift":
                                    closeShift(ri.merchantID);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendResult(RESULT_ERROR, "");
                            destroy();
                            isRunning = false;
                        }
                        // The catch block above falls through to here, so destroy runs twice on
                        // failure; the second call only clears the buffers, since the socket is
                        // already null.
                        destroy();
                        // Clearing the flag also ends the readLoop thread and lets the next
                        // processJson call start.
                        isRunning = false;
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                sendResult(RESULT_ERROR, "");
                isRunning = false;
            }
        }
    }

    private void closeShift(String merchantID) {
        log.debug("closeShift");
        try {
            // The reader must be started before write, because read() relies on it to fill
            // mesList.
            readLoop();
            byte[] mes = ingenicoUtils.closeShift(merchantID);
            write(mes);
            read();
            // The request frame is passed so isSuccess can resend it if the terminal answers with
            // EOT or NAK.
            if (isSuccess(mes)) {
                sendResult(RESULT_STATUS, "Banking Close Shift");
                read();
                // The second read returns the terminal's result message, and code 0 means the
                // shift was closed.
                int code = ingenicoUtils.getResultCode(this.mes);
                if (code == 0) {
                    log.debug("closeShift was finished");
                    sendResult(RESULT_OK, "");
                } else {
                    sendResult(RESULT_ERROR, "");
                }
            } else {
                sendResult(RESULT_ERROR, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(RESULT_ERROR, "");
        }
    }

    private void purchase(CardPaymentRequest cardPaymentRequest) {
        log.debug("purchase");
        ResultData resultData = new ResultData();
        try {
            readLoop();
            // The amount is sent in minor units: 12.34 gives Math.round(1234.0) = 1234, and 0.1 *
            // 100.0 = 10.000000000000002 rounds to 10.
            byte[] mes = ingenicoUtils.purchase((int) Math.round(cardPaymentRequest.cashless * 100.0), ingenico.currency, cardPaymentRequest.ingenico_bposlight.merchantID);
            write(mes);
            read();
            if (isSuccess(mes)) {
                sendResult(RESULT_STATUS, "Banking Payment");
                read();
                int code = ingenicoUtils.getResultCode(this.mes);
                if (code == 0) {
                    // An invoice of -1 is treated as a failed payment.
                    int invoice = ingenicoUtils.getInvoice(this.mes);
                    if (invoice != -1) {
                        resultData = ingenicoUtils.getResultData(this.mes);
                        resultData.setInvoice(String.valueOf(invoice)); // for refund
                        resultData.setAmount((int) Math.round(cardPaymentRequest.cashless * 100.0)); // for refund
                        // The result frame is acknowledged before the confirmation frame is sent.
                        write(ACK);
                        // The confirmation for this invoice is checked through isSuccess, so it
                        // can also be resent.
                        mes = ingenicoUtils.confirm(invoice);
                        write(mes);
                        read();
                        if (isSuccess(mes)) {
                            log.debug("purchase was finished");
                            sendResult(RESULT_OK, gson.toJson(resultData));
                        } else {
                            sendResult(RESULT_ERROR, "");
                        }
                    } else {
                        sendResult(RESULT_ERROR, "");
                    }
                } else {
                    // Only here does the error payload carry the terminal's code; the other error
                    // paths send an empty string.
                    sendResult(RESULT_ERROR, String.valueOf(code));
                }
            } else {
                sendResult(RESULT_ERROR, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(RESULT_ERROR, "");
        }
    }

    private void Void(int invoice, String merchantID) {
        log.debug("Void");
        try {
            // Same exchange as closeShift: request frame, link reply, status callback, then one
            // result message checked for code 0.
            readLoop();
            byte[] mes = ingenicoUtils.Void(invoice, merchantID);
            write(mes);
            read();
            if (isSuccess(mes)) {
                sendResult(RESULT_STATUS, "Banking Cancel");
                read();
                int code = ingenicoUtils.getResultCode(this.mes);
                if (code == 0) {
                    log.debug("void was finished");
                    sendResult(RESULT_OK, "");
                } else {
                    sendResult(RESULT_ERROR, "");
                }
            } else {
                sendResult(RESULT_ERROR, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(RESULT_ERROR, "");
        }
    }

    /**
     * Waits up to 120000 ms in 20 ms steps (6000 polls) for mesList to grow past readCount. For
     * example, with readCount 2 and two entries it waits, then returns entry 2 and sets readCount
     * to 3. On timeout, mes and readCount stay as they were. The counter sums only the sleep time,
     * not the time spent elsewhere.
     */
    private void read() {
        try {
            log.debug("read()");
            if (this.mesList.isEmpty() || readCount >= this.mesList.size()) {
                log.debug("waiting");
                isReading = true;
                int i = 0;
                while (this.mesList.size() <= readCount && i < 120000) {
                    Utils.sleep(20);
                    i = i + 20;
                }
                isReading = false;
            }

            if (!this.mesList.isEmpty() && readCount < this.mesList.size()) {
                mes = this.mesList.get(readCount);
                log.info("<-- " + new String(mes, "ASCII"));
                log.info("<-  " + bytesToHex(mes));
                readCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    /**
     * Starts a new reader thread for each operation. It stops when isRunning turns false or the
     * socket is null, closed or shut for input, and it reads only while isReading is set.
     */
    private void readLoop() {
        Thread threadReadLoop = new Thread(new Runnable() {
            @Override
            public void run() {
                log.debug("readLoop() start");
                while (isRunning) {
                    // The socket is checked on every pass because destroy, on either thread, can
                    // close it and set it to null.
                    if (socket != null && !socket.isInputShutdown() && !socket.isClosed()) {
                        if (isReading) {
                            readMes();
                            Utils.sleep(20);
                        }
                    } else {
                        return;
                    }
                }
                log.debug("readLoop() finished");
            }
        });
        threadReadLoop.start();
    }

    private void readMes() {
        try {
            int byteLen;
            byteLen = 2048;
            byte[] buffer = new byte[byteLen];
            // The read blocks until data arrives and takes at most 2048 bytes. At end of stream it
            // returns -1, which the byteLen > 0 check skips.
            byteLen = in.read(buffer);
            log.debug("byteLen: " + byteLen);

            if (byteLen != -1) {
                buffer = Arrays.copyOf(buffer, byteLen);
            }
            byte[] res = buffer;
            if (res != null && byteLen > 0) {
                log.debug("< " + bytesToHex(res));
                // The chunk is a bare control reply when it doesn't start with 0x02, no partial
                // frame is pending, and it holds ACK, NAK or EOT. If ACK is present, only ACK is
                // recorded. Otherwise NAK, then EOT, are each recorded once, so {0x15, 0x04} adds
                // [NAK] then [EOT].
                if (res[0] != 0x02 && this.mesPartsList.isEmpty() && (Bytes.contains(res, ACK) || Bytes.contains(res, NAK) || Bytes.contains(res, EOT))) {
                    final int indexACK = Bytes.indexOf(res, ACK);
                    if (indexACK == -1) {
                        final int indexNAK = Bytes.indexOf(res, NAK);
                        if (indexNAK != -1) {
                            this.mesList.add(new byte[]{res[indexNAK]});
                        }
                        final int indexEOT = Bytes.indexOf(res, EOT);
                        if (indexEOT != -1) {
                            if (this.mesList.size() > 0) {
                                // Repeated EOTs collapse: one is not added when the last entry
                                // already holds EOT.
                                if (!Bytes.contains(this.mesList.get(this.mesList.size() - 1), EOT)) {
                                    this.mesList.add(new byte[]{res[indexEOT]});
                                }
                            } else {
                                this.mesList.add(new byte[]{res[indexEOT]});
                            }
                        }
                    } else {
                        this.mesList.add(new byte[]{res[indexACK]});
                    }
                } else if (res[0] == 0x02) {
                    // A chunk starting with 0x02 begins a frame. It is complete when it holds at
                    // least messageLength + 4 bytes, so with length 20 a 24-byte chunk is stored
                    // and an 18-byte chunk waits in mesPartsList.
                    final short messageLength = ingenicoUtils.getMessageLength(res);
                    if (res[res.length - 1] != ACK && res[res.length - 1] != NAK) {
                        if (messageLength > 3 && messageLength <= res.length - 4) {
                            this.mesList.add(res);
                        } else {
                            this.mesPartsList.add(res);
                        }
                    } else {
                        // A frame that arrives with its trailing ACK or NAK is split into two
                        // entries, so read() returns the frame and then the control byte. No
                        // length check applies in this branch.
                        this.mesList.add(Arrays.copyOfRange(res, 0, res.length - 1));
                        this.mesList.add(new byte[]{res[res.length - 1]});
                    }
                } else {
                    // continuation of a frame: join the collected parts until the message is complete
                    this.mesPartsList.add(res);
                    // All parts collected so far are joined again in arrival order after each new
                    // chunk, and they stay pending until the length rule is met.
                    byte[] bytes = new byte[0];
                    for (int i = 0; i < this.mesPartsList.size(); i++) {
                        bytes = Bytes.concat(bytes, this.mesPartsList.get(i));
                    }
                    final short messageLength = ingenicoUtils.getMessageLength(bytes);
                    if (messageLength > 3 && messageLength <= bytes.length - 4) {
                        this.mesList.add(bytes);
                        this.mesPartsList.clear();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A read error or timeout closes the socket, which also makes readLoop exit.
            destroy();
        }
    }

    /**
     * Judges the last reply in this.mes, while the parameter is the frame to resend. ACK anywhere
     * counts as success. After EOT the frame is resent up to 5 times, 1 s apart. After NAK it is
     * resent up to 3 times, 100 ms apart, and then EOT is sent. Each retry succeeds when its reply
     * starts with ACK; any other reply returns false.
     */
    private boolean isSuccess(byte[] mes) {
        final int maxAttempts = 5;
        if (Bytes.contains(this.mes, ACK)) {
            return true;
        } else if (Bytes.contains(this.mes, EOT)) {
            // EOT received: resend the frame until the terminal answers with ACK
            for (int i = 0; i < maxAttempts; i++) {
                Utils.sleep(1000);
                write(mes);
                read();
                if (isACK()) {
                    return true;
                }
            }
        } else if (Bytes.contains(this.mes, NAK)) {
            // NAK received: resend the frame, then end the transmission if still not acknowledged
            for (int i = 0; i < 3; i++) {
                Utils.sleep(100);
                write(mes);
                read();
                if (isACK()) {
                    return true;
                }
            }
            write(EOT);
        }
        return false;
    }

    private boolean isACK() {
        // Only the first byte is checked; a split control byte is a one-byte entry, so it matches
        // here.
        return mes[0] == ACK;
    }

    private byte[] trim(byte[] bytes) {
        int i = bytes.length - 1;
        while (i >= 0 && bytes[i] == 0) {
            --i;
        }
        return Arrays.copyOf(bytes, i + 1);
    }

    private boolean isZero(byte[] data) {
        for (byte b : data) {
            if (b != 0)
                return false;
        }
        return true;
    }

    private void write(byte[] mes) {
        // Nothing is sent once output is shut or the socket is closed. A failed write calls
        // destroy, which clears the buffers and closes the connection.
        if (!this.socket.isOutputShutdown() && !this.socket.isClosed()) {
            try {
                log.debug("--> " + new String(mes, "ASCII"));
                log.debug("->  " + bytesToHex(mes));
                out.write(mes);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                destroy();
            }
        }
    }

    /**
     * Used for ACK and EOT; DataOutputStream.write(int) sends only the low 8 bits.
     */
    private void write(byte mes) {
        if (!this.socket.isOutputShutdown() && !this.socket.isClosed()) {
            try {
                log.debug("-> " + String.format("%02X", mes));
                out.write(mes);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                destroy();
            }
        }
    }

    /**
     * Wraps the payload in single quotes inside a call to the chosen page callback. A result code
     * other than these three sends nothing.
     */
    private void sendResult(int result, String json) {
        switch (result) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_bposlight_ip.success('" + json + "');");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_bposlight_ip.error('" + json + "');");
                break;
            case RESULT_STATUS:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_bposlight_ip.status('" + json + "');");
                break;
        }
    }

    /**
     * Can be called from both the worker and the reader thread. Setting socket to null makes
     * readLoop exit. If an IOException interrupts shutdown, the fallback still closes the socket
     * and sets it to null.
     */
    public void destroy() {
        log.debug("destroy");
        try {
            clear();
            if (socket != null && !socket.isClosed()) {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            clear();
            e.printStackTrace();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                socket = null;
            }
        }
    }

    /**
     * Drops all buffered and partial messages and resets the cursor, so the next request's reads
     * start at entry 0.
     */
    public void clear() {
        log.debug("clear");
        try {
            mesList.clear();
            mesPartsList.clear();
            mes = null;
            readCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex chars; & 0xFF maps the signed byte -6 to 250, which
        // gives "FA". An empty array gives "".
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
