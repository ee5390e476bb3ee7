/*
 * Drives a fiscal printer over a TCP socket and reports each request's outcome to a web view as a
 * MiniFPResult in JSON. connect parses the device address, opens the socket and can key a stream
 * cipher, while run starts a watchdog thread that rebuilds the connection whenever it drops.
 * processJson turns one JSON request into a list of device commands, sends them one at a time and
 * waits for each answer. A separate reader thread decodes those answers and publishes them through
 * the shared resultType, errorCode, resultCommand and messageBytes fields. isRunning and
 * inProgress coordinate the two threads, and destroy clears both, so a dropped link also ends any
 * wait.
 */
package pro.renbevia.module.fiscal.miniFP.newVersion;

import android.content.Context;

import com.google.common.primitives.Bytes;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.Device;
import pro.renbevia.model.requestDataObjects.fiscalPayment.FiscalPaymentRequest;
import pro.renbevia.module.fiscal.IFiscalAdapter;
import pro.renbevia.module.fiscal.miniFP.StreamCipher;
import pro.renbevia.module.fiscal.miniFP.model.GetStatusCommandResult;
import pro.renbevia.module.fiscal.miniFP.model.JsonObject;
import pro.renbevia.module.fiscal.miniFP.model.MiniFPResult;
import pro.renbevia.utils.Utils;

public class MiniFPTcpIpAdapterNew implements IFiscalAdapter {

    private static final Logger log = LoggerFactory.getLogger(MiniFPTcpIpAdapterNew.class);
    private static Gson gson = new Gson();

    /**
     * Written by the reader thread from each complete answer, and by processJson when it starts or
     * resends a command; processJson polls it to tell when a command has finished.
     */
    private volatile int resultType = MiniFPUtilsNew.RESULT_OK;
    /**
     * Last decoded chunk read from the socket, whether or not it holds a complete answer.
     */
    private byte[] receivedBytes;
    /**
     * Last complete answer; processJson reads status data from it after a GET_STATUS reply.
     */
    private byte[] messageBytes;
    private String resultCommand = "";
    /**
     * Reset to 0 before each command, set to the device's code by the reader on an error answer,
     * and set to 1003 when the socket is closed or a write fails.
     */
    private int errorCode = 0;
    private String json = "";

    private Device miniFPDevice;
    private WebViewSender webViewSender = null;

    private MiniFPNewProtocol miniFP = new MiniFPNewProtocol();
    private MiniFPUtilsNew miniFPUtils = new MiniFPUtilsNew();

    /**
     * Set only by disconnect; ends the watchdog loop started by run.
     */
    private boolean isExit = false;

    private Context context;

    /**
     * Claimed by tryStart and cleared on each reporting path of processJson and by destroy; the
     * reader thread keeps reading only while it is set.
     */
    private volatile boolean isRunning = false;
    /**
     * True while processJson waits for the answer to the current command; destroy clears it so the
     * wait ends early.
     */
    private volatile boolean inProgress = false;
    /**
     * The only reader whose loop may go on; a reader that finds another thread here stops.
     */
    private volatile Thread readerThread = null;

    /**
     * Only stores its arguments; nothing connects until run or connect is called.
     */
    public MiniFPTcpIpAdapterNew(Context context, WebViewSender webViewSender, Device miniFPDevice) {
        this.context = context;
        this.webViewSender = webViewSender;
        this.miniFPDevice = miniFPDevice;
    }

    /**
     * Logs the status and passes the serialized result to the web view under a fixed callback
     * name.
     */
    private void sendResult(MiniFPResult mr){
        log.info("status " + mr.status + ": " + mr.errorCode);
        webViewSender.sendResult("app.print.protocols.minifp_android.ReturnCommand", gson.toJson(mr));
    }

    /**
     * Synchronized check-and-set, so of two concurrent calls only one gets true; processJson does
     * nothing, and reports nothing, when it gets false.
     */
    private synchronized boolean tryStart() {
        if (isRunning) {
            return false;
        }
        isRunning = true;
        return true;
    }

    /**
     * Returns at once; the thread's first pass finds socket still null and connects before its
     * first 7000 ms sleep.
     */
    public void run() {
        new Thread(new Runnable() {
            public void run() {
                // Watchdog that reconnects every 7 s while the socket is missing, unconnected or
                // closed. It stops only after disconnect sets isExit.
                while (!isExit) {
                    if (socket == null || !socket.isConnected() || socket.isOutputShutdown() || socket.isClosed()) {
                        destroy();
                        connect();
                    }
                    Utils.sleep(7000);
                }
            }
        }).start();
    }

    private Socket socket = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;
    /**
     * Kept across reconnects: connect re-keys it when a pass is set, and destroy resets it.
     */
    private StreamCipher streamCipher = new StreamCipher();
    /**
     * A non-empty pass turns the cipher on and keys it before the socket opens. The address is an
     * ip alone or ip:port; with no port 21700 is used, while a value ending in ":9100" uses port
     * 9100. Connecting and each later read wait at most 5000 ms. Failures are only logged, leaving
     * socket null or unconnected, so the watchdog tries again on its next pass.
     */
    public void connect() {
        log.debug("connect");
        try {

            streamCipher.useCipher = miniFPDevice.data.connectionParams.pass != null && !miniFPDevice.data.connectionParams.pass.equals("");
            if(streamCipher.useCipher) {
                streamCipher.init(miniFPDevice.data.connectionParams.pass);
            }

            socket = new Socket();
            String ipStr = miniFPDevice.data.connectionParams.ip;
            String[] ipPort = ipStr.split(":");

            String ip = ipPort[0];
            log.debug("ip: "+ip);

            int port = 21700;
            if(ipPort.length > 1){
                port = Integer.parseInt(ipPort[1]);
                log.debug("port: "+port);
            }

            InetSocketAddress remoteAddr = new InetSocketAddress(ip, port);
            socket.connect(remoteAddr, 5000);
            log.debug("connected");

            socket.setSoTimeout(5000);

            InputStream stream = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            in = new DataInputStream(stream);
            out = new DataOutputStream(output);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
    }

    /**
     * Collects an answer split over several reads until it is complete; it is dropped once it
     * grows past 200 bytes.
     */
    private byte[] buff = null;

    @Override
    public void processJson(String json) {

        log.debug("miniFP json: " + json);

        final MiniFPResult mr = new MiniFPResult();

        if(tryStart()) {

            // Must run before the first write, since only the reader thread sets resultType from
            // the device's answers.
            readLoop();

            try {

                FiscalPaymentRequest request = new Gson().fromJson(json, FiscalPaymentRequest.class);
                JsonObject jsonObject = request.jsonObjectData;

                log.info(jsonObject.type);

                // Before anything is sent, each position name in a sale or return must fit in 48
                // bytes of cp1251; a longer one ends the request with code 1001, and an encoding
                // failure ends it with code 0.
                if ((jsonObject.type.equals("sell") || jsonObject.type.equals("sellReturn")) && jsonObject.items != null) {

                    for (JsonObject.Item i : jsonObject.items) {
                        if (i.type.equals("position")) {
                            mr.status = "error";
                            try {
                                if (i.name.getBytes("cp1251").length > 48) {
                                    mr.errorCode = "1001";
                                    isRunning = false;
                                    sendResult(mr);
                                    return;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                mr.errorCode = "0";
                                isRunning = false;
                                sendResult(mr);
                                return;
                            }
                        }
                    }

                }

                // The device commands are built from the whole JSON; a null or empty list sends
                // nothing to the device.
                ArrayList<byte[]> commands = miniFP.processJson(json);
                if (commands != null && commands.size() > 0) {

                    for (int i = 0; i < commands.size(); i++) {

                        // Each command starts in RESULT_IN_PROCESS with errorCode 0, so values
                        // from the previous answer do not carry over.
                        resultType = MiniFPUtilsNew.RESULT_IN_PROCESS;
                        inProgress = true;
                        errorCode = 0;
                        byte[] bytes = encodeBytes(commands.get(i));
                        write(bytes);

                        // wait for the device's answer; result type 4 asks to resend the command
                        int timeout = 0;
                        // Polls every 5 ms for up to 4000 ms, about 800 checks, ending once the
                        // reader publishes a result or destroy clears inProgress.
                        int ptmTimeout = 4000;
                        while ((inProgress) && (timeout < ptmTimeout)) {

                            Utils.sleep(5);
                            timeout += 5;

                            // An answer to any other command just ends the wait; a GET_STATUS
                            // answer also supplies the check number from messageBytes.
                            if(resultType == MiniFPUtilsNew.RESULT_OK){
                                if(ObjectUtils.notEqual(resultCommand,"GET_STATUS")){
                                    inProgress = false;
                                    continue;
                                }
                                inProgress = false;
                                GetStatusCommandResult gscr = miniFPUtils.getStatusData(messageBytes);
                                mr.checkNumb = gscr.CHECK_NUM;
                                log.debug("gscr.CHECK_NUM: "+gscr.CHECK_NUM);

                            }else if(resultType == MiniFPUtilsNew.RESULT_ERROR){
                                inProgress = false;
                            }else if(resultType == MiniFPUtilsNew.RESULT_HARDWARE_ERROR){
                                // Resetting resultType makes the loop wait again for the answer to
                                // the resent command; the 4000 ms budget is not restarted.
                                resultType = MiniFPUtilsNew.RESULT_IN_PROCESS;
                                byte[] enBytes = encodeBytes(commands.get(i));
                                write(enBytes);
                            }
                        }

                        // A timeout leaves resultType at RESULT_IN_PROCESS, so it also stops the
                        // sequence and the remaining commands are never sent.
                        if(resultType != MiniFPUtilsNew.RESULT_OK){
                            log.error("last command with error: " + Utils.bytesToHex(commands.get(i)));
                            break;
                        }

                    }

                    if(resultType == MiniFPUtilsNew.RESULT_OK){

                        mr.status = "done";
                        isRunning = false;
                        sendResult(mr);

                    }else if(resultType == MiniFPUtilsNew.RESULT_ERROR){
                        mr.status = "error";
                        mr.errorCode = String.valueOf(errorCode);

                        // mr.errorCode is already taken, so a failing cancel write does not change
                        // the reported code.
                        byte[] cancelCommand = encodeBytes(miniFPUtils.cancel());
                        write(cancelCommand);
                        isRunning = false;
                        sendResult(mr);
                    }else{
                        // Reached after a timeout or an exhausted resend; errorCode is reported as
                        // it stands.
                        mr.status = "error";
                        mr.errorCode = String.valueOf(errorCode);
                        isRunning = false;
                        sendResult(mr);
                    }

                }

            } catch (Exception e) {
                // Any exception, such as a request whose jsonObjectData or type is missing, ends
                // with code 1002.
                e.printStackTrace();
                mr.status = "error";
                mr.errorCode = "1002";
                isRunning = false;
                sendResult(mr);
            }
        }
    }

    /**
     * Failures become RESULT_ERROR with code 1003 instead of exceptions, so the wait in
     * processJson ends on its next check. A null socket throws inside the try and takes the same
     * path. A failed write also drops the connection, leaving the watchdog to rebuild it.
     */
    private void write(byte[] byteMes){
        try {
            if(socket.isOutputShutdown() || socket.isClosed()){
                resultType = MiniFPUtilsNew.RESULT_ERROR;
                errorCode = 1003;
                return;
            }
            log.info(">> "+Utils.bytesToHex(byteMes));
            out.write(byteMes);
            out.flush();
        } catch (Exception e) {
            resultType = MiniFPUtilsNew.RESULT_ERROR;
            errorCode = 1003;
            e.printStackTrace();
            destroy();
        }
    }


    /**
     * Passes each byte through the cipher in order, giving an array of the same length.
     */
    private byte[] encodeBytes(byte[] bytes){
        byte[] encodeBytes = new byte[bytes.length];
        for(int i = 0; i < bytes.length; i++){
            encodeBytes[i] = streamCipher.StreamCipher_EncodeOutput(bytes[i]);
        }
        return encodeBytes;
    }

    /**
     * Counterpart of encodeBytes for incoming data; it also logs the decoded bytes in hex.
     */
    private byte[] decodeBytes(byte[] bytes){

        byte[] decodeBytes = new byte[bytes.length];
        for(int i = 0; i < bytes.length; i++){
            decodeBytes[i] = streamCipher.StreamCipher_DecodeIntput(bytes[i]);
        }
        log.info("<< " + Utils.bytesToHex(decodeBytes));
        return decodeBytes;
    }

    @Override
    public Device getDevice() {
        return miniFPDevice;
    }

    /**
     * Resets the cipher and clears both flags first, which ends any wait in processJson and stops
     * the reader loop. Input and output are shut down before the close, and the finally nulls
     * socket even if a shutdown throws, so the watchdog's null check triggers a reconnect.
     */
    @Override
    public void destroy() {
        log.debug("destroy");
        try {
            streamCipher.reset();
            inProgress = false;
            isRunning = false;
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                } finally {
                    socket.close();
                    socket = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * readerThread is replaced before the old reader is joined, so the old one sees it is no
     * longer current and exits after its pending read returns, within the 5000 ms socket timeout;
     * the calling thread blocks that long. The new loop stops when isRunning clears, when it is
     * replaced, or when it finds the socket null or closed, which it reports as RESULT_ERROR with
     * code 1003.
     */
    private void readLoop() {
        Thread previous = readerThread;
        readerThread = new Thread(new Runnable() {
            public void run() {
                log.debug("readLoop() start");
                while (isRunning && readerThread == Thread.currentThread()) {
                    if (socket == null) {
                        resultType = MiniFPUtilsNew.RESULT_ERROR;
                        errorCode = 1003;
                        return;
                    }
                    if (socket.isInputShutdown() || socket.isClosed()) {
                        resultType = MiniFPUtilsNew.RESULT_ERROR;
                        errorCode = 1003;
                        return;
                    }
                    // Checked again because isRunning may have been cleared since the loop test.
                    if (isRunning) {
                        readMes();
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

    /**
     * Reads one chunk of up to 2048 bytes and decodes it. A chunk that is a complete answer by
     * itself is published at once; otherwise it is added to buff, and the joined bytes are checked
     * the same way.
     */
    private void readMes() {

        try {
            byte[] buffer = new byte[2048];
            int messageLength = in.read(buffer);
            // End of stream means the device closed the link; destroy lets the watchdog reconnect.
            if (messageLength == -1) {
                destroy();
                return;
            }

            if (messageLength != -1) {

                receivedBytes = decodeBytes(Arrays.copyOf(buffer, messageLength));

                // An answer counts as complete when getResultType is not -1 and the length is at
                // least getSize plus 5.
                if(miniFPUtils.getResultType(receivedBytes) != -1)
                {
                    if( (receivedBytes.length - 5) >= miniFPUtils.getSize(receivedBytes) )
                    {
                        messageBytes = receivedBytes;

                        resultType = miniFPUtils.getResultType(messageBytes);
                        resultCommand = miniFPUtils.getResultCommandName(messageBytes);
                        // errorCode changes only for an error answer whose code can be read; -1
                        // keeps the current value.
                        if(resultType == MiniFPUtilsNew.RESULT_ERROR){
                            int tmpErrorCode = miniFPUtils.getErrorCode(messageBytes);
                            if(tmpErrorCode != -1) {
                                errorCode = tmpErrorCode;
                            }
                        }

                        buff = null;
                        return;
                    }
                }

                // A buffer over 200 bytes that never completed is dropped, so the new chunk starts
                // a fresh one below.
                if(buff != null && buff.length > 200)
                {
                    buff = null;
                }

                if(buff != null)
                {
                    // An answer found in the joined bytes is published and the buffer cleared; an
                    // incomplete one waits for the next read.
                    buff = Bytes.concat(buff, Arrays.copyOf(receivedBytes, receivedBytes.length));

                    if(miniFPUtils.getResultType(buff) != -1)
                    {
                        if( (buff.length - 5) >= miniFPUtils.getSize(buff) )
                        {
                            messageBytes = buff;

                            resultType = miniFPUtils.getResultType(messageBytes);
                            resultCommand = miniFPUtils.getResultCommandName(messageBytes);
                            if(resultType == MiniFPUtilsNew.RESULT_ERROR){
                                int tmpErrorCode = miniFPUtils.getErrorCode(messageBytes);
                                if(tmpErrorCode != -1) {
                                    errorCode = tmpErrorCode;
                                }
                            }

                            buff = null;
                        }
                    }
                }
                else
                {
                    // The first partial chunk starts the buffer.
                    buff = Arrays.copyOf(receivedBytes, receivedBytes.length);
                }
            }
        } catch (Exception e) {
            // Any exception, including the read timeout after 5000 ms of silence, destroys the
            // connection, but only from the current reader, so a replaced reader cannot tear down
            // the link its successor uses.
            e.printStackTrace();
            if (readerThread == Thread.currentThread()) {
                destroy();
            }
        }
    }

    /**
     * Closes the socket and sets isExit, so the watchdog leaves its loop once its current sleep
     * ends.
     */
    public void disconnect() {
        log.debug("disconnect");

        destroy();

        isExit = true;
    }

}
