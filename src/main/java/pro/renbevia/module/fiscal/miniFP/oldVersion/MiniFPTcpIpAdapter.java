/*
 * Connects to the fiscal printer over TCP, sends the frames built by MiniFP one at a time and
 * reports the outcome as JSON to the WebView. run() starts a watchdog thread that reconnects every
 * 7 s. processJson checks item names, starts a reader thread through readLoop, writes each encoded
 * frame and polls resultType, which readMes sets from decoded replies. The calling thread and the
 * reader share resultType, errorCode, resultCommand and messageBytes. destroy() clears isRunning
 * and inProgress, which ends both the wait loop and the reader.
 */
package pro.renbevia.module.fiscal.miniFP.oldVersion;

import android.content.Context;

import com.google.common.primitives.Bytes;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.module.fiscal.miniFP.StreamCipher;
import pro.renbevia.module.fiscal.miniFP.model.GetStatusCommandResult;
import pro.renbevia.module.fiscal.miniFP.model.JsonObject;
import pro.renbevia.module.fiscal.miniFP.model.MiniFPResult;
import pro.renbevia.utils.Utils;

public class MiniFPTcpIpAdapter {
    private static Logger log = LoggerFactory.getLogger(MiniFPTcpIpAdapter.class);
    private static Gson gson = new Gson();

    // 0: done, 1: error, 3: waiting for a reply, 4: resend the command
    private volatile int resultType = MiniFPUtils.RESULT_OK;
    private String resultCommand = "";
    private int errorCode = 0;
    private String json = "";
    private WebViewSender webViewSender = null;
    private MiniFP miniFP = new MiniFP();
    private MiniFPUtils miniFPUtils = new MiniFPUtils();

    private boolean isExit = false;
    private volatile boolean isRunning = false;
    private volatile boolean inProgress = false;
    private volatile Thread readerThread = null;

    private Socket socket = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;

    /**
     * receivedBytes holds the last decoded chunk. messageBytes holds the last complete reply,
     * which processJson parses for the check number.
     */
    private byte[] receivedBytes;
    private byte[] messageBytes;

    /**
     * Enabled in connect only when a password is set, and reset by destroy.
     */
    private StreamCipher streamCipher = new StreamCipher();


    private Context context;
    private InitComponents.MiniFP miniFPDevice;

    public MiniFPTcpIpAdapter(Context context, WebViewSender webViewSender, InitComponents.MiniFP miniFPDevice) {
        this.context = context;
        this.webViewSender = webViewSender;
        this.miniFPDevice = miniFPDevice;
    }

    /**
     * Logs the status and error code, then passes the result as JSON to the WebView under a fixed
     * callback name.
     */
    private void sendResult(MiniFPResult result) {
        log.info("status " + result.status + ": " + result.errorCode);
        String str = gson.toJson(result);
        webViewSender.sendResult("app.print.protocols.minifp_android.ReturnCommand", str);
    }

    /**
     * Every 7 s, a missing, unconnected or closed socket is torn down and reopened. The loop ends only after
     * disconnect() sets isExit.
     */
    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isExit) {

                    // A socket that is missing, has its output shut down, is closed or was never
                    // connected is torn down and opened again.
                    if (socket == null || socket.isOutputShutdown() || socket.isClosed() || !socket.isConnected()) {
                        destroy();
                        connect();
                    }

                    Utils.sleep(7000);
                }
            }
        }).start();
    }

    public void connect() {
        log.debug("connect");

        try {
            // The cipher is used only for a non-null, non-empty password, and it is initialised
            // before the socket is opened.
            streamCipher.useCipher = miniFPDevice.pass != null && !miniFPDevice.pass.equals("");
            if (streamCipher.useCipher) {
                streamCipher.init(miniFPDevice.pass);
            }

            InetAddress serverAddress = InetAddress.getByName(miniFPDevice.ip);
            InetSocketAddress socketAddress;

            socket = new Socket();

            // An empty or null port falls back to 21700. A non-numeric port throws
            // NumberFormatException, which is caught below, so the watchdog retries on its next
            // pass.
            if(miniFPDevice.port != null && !miniFPDevice.port.equals("")) {
                int port = Integer.parseInt(miniFPDevice.port);
                socketAddress = new InetSocketAddress(serverAddress, port);
            } else {
                socketAddress = new InetSocketAddress(serverAddress, 21700);
            }

            // Gives up connecting after 5 s.
            socket.connect(socketAddress, 5000);

            log.debug("connected");

            // Reads block for at most 5 s. A timeout throws inside readMes(), which calls
            // destroy() unless a newer reader has replaced that one.
            socket.setSoTimeout(5000);
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();

            this.in = new DataInputStream(is);
            this.out = new DataOutputStream(os);

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
    }

    public void processJson(String json) {
        log.debug("miniFP json: " + json);
        MiniFPResult result = new MiniFPResult();

        // The check and set happen under one lock, so only one request runs at a time. A call made
        // while another runs returns without sending any result.
        synchronized (this) {
            if (isRunning) return;

            isRunning = true;
        }

        // The reader starts before any frame is written, so no reply is missed. readLoop first
        // joins the previous reader, so this call can block until that reader's read ends.
        readLoop();

        try {
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);

            log.info(jsonObject.type);

            // Names are limited to 48 bytes in cp1251, which is one byte per Cyrillic or Latin
            // character. A longer name gets error 1001 before anything is sent. The status "error"
            // set here is replaced by "done" only on success.
            if ((jsonObject.type.equals("sell") || jsonObject.type.equals("sellReturn")) && jsonObject.items != null) {
                for (JsonObject.Item item : jsonObject.items) {
                    if (item.type.equals("position")) {
                        result.status = "error";

                        try {
                            byte[] bytes = item.name.getBytes("cp1251");

                            if (bytes.length > 48) {
                                result.errorCode = "1001";
                                isRunning = false;
                                sendResult(result);
                                return;
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            result.errorCode = "0";
                            isRunning = false;
                            sendResult(result);
                            return;
                        }

                    }
                }
            }

            ArrayList<byte[]> list = miniFP.processJson(json);

            // An empty list, from an unknown type or a parse failure in MiniFP, sends nothing and
            // reports no result.
            if (list != null && list.size() > 0) {
                int timeout;
                for (int i = 0; i < list.size(); i++) {
                    timeout = 0;
                    // The flags and errorCode are reset before each frame, so a state left from
                    // the previous reply does not count for this one.
                    inProgress = true;
                    resultType = MiniFPUtils.RESULT_IN_PROCESS;
                    errorCode = 0;
                    write(encodeBytes(list.get(i)));
                    // wait up to 4 seconds for the reply read by readLoop()
                    while (inProgress && timeout < 4000) {
                        Utils.sleep(5);
                        timeout += 5;

                        if (resultType == MiniFPUtils.RESULT_OK) {
                            inProgress = false;

                            // Only a reply to GET_STATUS carries the check number.
                            // ObjectUtils.notEqual also handles a null command name.
                            if (ObjectUtils.notEqual(resultCommand, "GET_STATUS")) continue;

                            GetStatusCommandResult gscr = miniFPUtils.getStatusData(messageBytes);
                            result.checkNumb = gscr.CHECK_NUM;

                            log.debug("gscr.CHECK_NUM: " + gscr.CHECK_NUM);

                            continue;
                        }

                        if (resultType == MiniFPUtils.RESULT_ERROR) {
                            inProgress = false;
                            continue;
                        }

                        // The device wants the same frame again. It is resent without resetting
                        // the timer, so all resends share the 4 s wait.
                        if (resultType == MiniFPUtils.RESULT_OK_NOT_ALL) {
                            resultType = MiniFPUtils.RESULT_IN_PROCESS;
                            write(encodeBytes(list.get(i)));
                            continue;
                        }
                    }

                    // Sending stops at the first frame that did not end OK, and the remaining
                    // frames are never sent.
                    if (resultType != MiniFPUtils.RESULT_OK) {
                        log.error("last command with error: " + Utils.bytesToHex(list.get(i)));
                        break;
                    }
                }
                if (resultType == MiniFPUtils.RESULT_OK) {
                    result.status = "done";
                    isRunning = false;
                    sendResult(result);
                    return;
                }
                if (resultType == MiniFPUtils.RESULT_ERROR) {
                    result.status = "error";
                    result.errorCode = String.valueOf(errorCode);
                    // A cancel frame follows an error, and its reply is not awaited.
                    write(encodeBytes(miniFPUtils.cancel()));
                    isRunning = false;
                    sendResult(result);
                    return;
                }
                // No reply within the wait is reported as an error too.
                result.status = "error";
                result.errorCode = String.valueOf(errorCode);
                isRunning = false;
                sendResult(result);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.status = "error";
            result.errorCode = "1002";
            isRunning = false;
            sendResult(result);
            return;
        }
    }

    /**
     * On a closed socket or an output that is shut down, error 1003 is set and nothing is sent. A
     * failed write also sets 1003 and tears the connection down.
     */
    private void write(byte[] bytes) {
        try {
            if (socket.isOutputShutdown() || socket.isClosed()) {
                resultType = MiniFPUtils.RESULT_ERROR;
                errorCode = 1003;
                return;
            }
            log.info(">> " + Utils.bytesToHex(bytes));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            resultType = MiniFPUtils.RESULT_ERROR;
            errorCode = 1003;
            e.printStackTrace();
            destroy();
        }
    }

    /**
     * Each byte passes through streamCipher in array order, and the result has the same length as
     * the input.
     */
    private byte[] encodeBytes(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = streamCipher.StreamCipher_EncodeOutput(bytes[i]);
        }
        return result;
    }

    /**
     * Logs the decoded bytes as hex before returning them.
     */
    private byte[] decodeBytes(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = streamCipher.StreamCipher_DecodeIntput(bytes[i]);
        }
        log.info("<< " + Utils.bytesToHex(result));
        return result;
    }

    /**
     * Runs until isRunning is cleared or a newer reader replaces it. A missing or closed socket
     * ends it with error 1003.
     */
    private void readLoop() {
        // readerThread is replaced before the join, so the old reader's loop condition fails. The
        // join then waits only for that reader's pending read, which ends within the 5 s socket
        // timeout.
        Thread previous = readerThread;
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.debug("readLoop() start");
                while (isRunning && readerThread == Thread.currentThread()) {
                    if (socket == null || socket.isInputShutdown() || socket.isClosed()) {
                        resultType = MiniFPUtils.RESULT_ERROR;
                        errorCode = 1003;
                        return;
                    }

                    if (isRunning) {
                        readMes();
                        // Pauses 20 ms between reads.
                        Utils.sleep(20);
                    }
                }
                log.debug("readLoop() finished");
            }
        });
        if (previous != null) {
            try {
                previous.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        readerThread.start();
    }

    // collects a partially received reply until it is complete
    private byte[] buff = null;

    private void readMes() {
        try {
            // A single call reads at most 2048 bytes and blocks for up to 5 s.
            byte[] buffer = new byte[2048];

            int c = in.read(buffer);
            // End of stream returns -1. destroy() then clears isRunning, which ends the reader
            // loop.
            if (c == -1) {
                destroy();
                return;
            }

            if (c != -1) {
                receivedBytes = decodeBytes(Arrays.copyOf(buffer, c));

                // A reply counts as complete when its result type is recognised and it holds at
                // least getSize plus 5 bytes. For example, a size of 10 needs 15 bytes.
                if (miniFPUtils.getResultType(receivedBytes) != -1 &&
                        receivedBytes.length - 5 >= miniFPUtils.getSize(receivedBytes)) {

                    this.messageBytes = receivedBytes;
                    this.resultType = miniFPUtils.getResultType(messageBytes);
                    this.resultCommand = miniFPUtils.getResultCommandName(messageBytes);

                    // The device error code is stored only when getErrorCode returns something
                    // other than -1. Otherwise errorCode keeps its earlier value.
                    if (this.resultType == MiniFPUtils.RESULT_ERROR) {
                        int errorCode = miniFPUtils.getErrorCode(messageBytes);
                        if (errorCode != -1) {
                            this.errorCode = errorCode;
                        }
                    }
                    buff = null;
                } else {
                    // A partial reply longer than 200 bytes is dropped, and the current chunk then
                    // starts a new buffer.
                    if (buff != null && buff.length > 200) {
                        buff = null;
                    }
                    if (buff != null) {
                        // The joined bytes are checked again as a whole, using the same
                        // completeness rule.
                        buff = Bytes.concat(buff, Arrays.copyOf(receivedBytes, receivedBytes.length));
                        if (miniFPUtils.getResultType(buff) != -1 &&
                                buff.length - 5 >= miniFPUtils.getSize(buff)) {
                            this.messageBytes = buff;
                            this.resultType = miniFPUtils.getResultType(messageBytes);
                            this.resultCommand = miniFPUtils.getResultCommandName(messageBytes);

                            if (this.resultType == MiniFPUtils.RESULT_ERROR) {
                                int errorCode = miniFPUtils.getErrorCode(messageBytes);
                                if (errorCode != -1) {
                                    this.errorCode = errorCode;
                                }
                            }
                            buff = null;
                        }
                    } else {
                        // The first incomplete chunk is kept as the start of the reply.
                        buff = Arrays.copyOf(receivedBytes, receivedBytes.length);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (readerThread == Thread.currentThread()) {
                destroy();
            }
        }
    }

    /**
     * Tears down the connection first. Setting isExit then stops the watchdog at its next check,
     * which may be up to 7 s later.
     */
    public void disconnect() {
        log.debug("disconnect");
        destroy();
        isExit = true;
    }

    public void destroy() {
        log.debug("destroy");
        try
        {
            // Resetting the cipher lets the next connection start from its initial state.
            streamCipher.reset();

            inProgress = false;
            // Clearing both flags ends processJson's wait loop and the reader loop.
            isRunning = false;

            if (socket != null && !socket.isClosed()) {
                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                } finally {
                    // The socket is closed and set to null even if a shutdown call throws. The
                    // null socket makes the watchdog reconnect.
                    socket.close();
                    socket = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
