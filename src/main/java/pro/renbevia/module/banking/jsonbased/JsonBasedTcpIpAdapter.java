package pro.renbevia.module.banking.jsonbased;

import android.util.Base64;

import com.google.common.primitives.Bytes;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.Device;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.JsonBased;
import pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.RefundData;
import pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.ResultData;
import pro.renbevia.module.banking.IBankingPayment;
import pro.renbevia.module.banking.jsonbased.model.Message;
import pro.renbevia.utils.Utils;

public class JsonBasedTcpIpAdapter implements IBankingPayment {
    private static final String TAG = "JsonBasedTcpIpAdapter";
    private static Gson gson = new Gson();
    Logger log = LoggerFactory.getLogger(JsonBasedTcpIpAdapter.class);

    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_STATUS = 2;

    private WebViewSender webViewSender = null;
    private JsonBasedUtils jsonBasedUtils = new JsonBasedUtils();

    private volatile Socket socket = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;
    private BufferedReader br = null;

    private byte[] mes = null;
    private volatile boolean isRunning = false;
    private volatile boolean isReading = false;

    private Device device = null;

    private volatile int readCount = 0;
    private byte[] buff = null;
    private ArrayList<byte[]> mesList = new ArrayList<>();


    /**
     * A constructor.
     * @param  webViewSender  an object of the webviewSender object that we send results to
     * @param  device  an object of the device object that describes connected device.
     */
    public JsonBasedTcpIpAdapter(WebViewSender webViewSender, Device device) {
        log.debug("JsonBasedTcpIpAdapter");
        this.webViewSender = webViewSender;
        this.device = device;
    }

    /**
     * A method that process and parse json commands that are received from the POS side.
     *
     * @param  json  json which is received from POS.
     */
    @Override
    public void processJson(final String json) {
        log.debug("JSON: " + json);
        // Only one command runs at a time. A call made while one is in progress is dropped without
        // any result being sent.
        if (!isRunning) {
            isRunning = true;
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Drops any previous socket and clears queued messages so stale
                            // replies are not read as answers to this command.
                            destroy();
                            String[] conn = device.data.connectionParams.ip.split(":");
                            String ip = conn[0];
                            int port;
                            if (conn.length > 1) {
                                port = Integer.parseInt(conn[1]);
                            } else {
                                port = 2000;
                            }
                            InetAddress remoteIP = InetAddress.getByName(ip);
                            socket = new Socket();
                            InetSocketAddress remoteaddr = new InetSocketAddress(remoteIP, port);
                            // The connect timeout is 2000 ms.
                            socket.connect(remoteaddr, 2000);
                            InputStream inputStream = socket.getInputStream();
                            OutputStream outputStream = socket.getOutputStream();

                            in = new DataInputStream(inputStream);
                            out = new DataOutputStream(outputStream);
                            Utils.sleep(250);
                            log.debug("connected: " + ip + ":" + port);

                            CardPaymentRequest c = gson.fromJson(json, CardPaymentRequest.class);
                            JsonBased params = c.jsonBased;
                            // An unknown command sends no result. The connection is still closed
                            // once run() ends.
                            switch (params.command) {
                                case "cardPayment":
                                    purchase(c);
                                    break;

                                case "cardRefund":
                                    refund(params.refundData);
                                    break;

                                case "closeShift":
                                    closeShift(params.merchId);
                                    break;
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                            log.error(e.toString());
                            destroy();
                            isRunning = false;
                            sendResult(RESULT_ERROR, e.getLocalizedMessage());
                        }
                        // This runs after both success and failure. Clearing isRunning also stops
                        // the readLoop and service-message threads.
                        destroy();
                        isRunning = false;
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                log.error(e.toString());
                sendResult(RESULT_ERROR, "");
                isRunning = false;
            }
        }
    }

    /**
     * A method that performs close shift operation based on POS json.
     *
     * @param  merchId  merchant ID.
     */
    private void closeShift(String merchId) {
        log.info("closeShift");
        ResultData resultData = new ResultData();
        try {
            // The reader thread is started before the request is written so that the reply can be
            // collected.
            readLoop();
            write(jsonBasedUtils.closeShift(merchId));
            read();
            Message message = jsonBasedUtils.getMessage(mes);
            if (!isError(message)) {
                sendResult(RESULT_OK, gson.toJson(resultData));
            } else {
                sendResult(RESULT_ERROR, getResponseCode(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
    }

    /**
     * A function that does purchase operation by given JSON.
     *
     * @param  c  pay command object received from POS.
     */
    private void purchase(CardPaymentRequest c) {
        log.info("purchase");
        ResultData resultData = new ResultData();
        try {
            readLoop();

            // && binds tighter than ||, so either pair of manufacturer and model matches. For
            // those devices the merchant id is sent and reported back as empty.
            if (device.manufacturer.equals("pax") && device.model.equals("a930") || device.manufacturer.equals("privatbank") && device.model.equals("a930")) {
                c.jsonBased.merchId = "";
            }

            write(jsonBasedUtils.purchase(c.cashless, c.jsonBased.merchId));

            // No periodic service messages are sent to x990 devices.
            if (!device.model.equalsIgnoreCase("x990"))
                sendServiceMessage();

            read();
            Message message = jsonBasedUtils.getMessage(mes);
            if (!isError(message)) {
                resultData = jsonBasedUtils.getResultData(message);
                // Converts major units to minor units, rounded to the nearest cent, so 12.5
                // becomes 1250.
                resultData.setAmount((int) Math.round(c.cashless * 100.0));
                if (!StringUtils.isEmpty(resultData.getReceipt())) {
                    // The receipt is Base64-encoded from its UTF-8 bytes. NO_WRAP keeps it on one
                    // line inside the JS string literal.
                    resultData.setReceipt(Base64.encodeToString(resultData.getReceipt().getBytes("UTF-8"), Base64.NO_WRAP));
                }
                resultData.setMerchIdx(c.jsonBased.merchId);

                sendResult(RESULT_OK, gson.toJson(resultData));
            } else {
                sendResult(RESULT_ERROR, getResponseCode(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            sendResult(RESULT_ERROR, "");
        }
    }

    /**
     * A function that does refund operation by given JSON.
     *
     * @param  refundData  refund command object received from POS.
     */
    private void refund(RefundData refundData) {
        log.info("refund");
        ResultData resultData = new ResultData();
        try {
            readLoop();

            if (device.manufacturer.equals("pax") && device.model.equals("a930") || device.manufacturer.equals("privatbank") && device.model.equals("a930")) {
                refundData.merchIdx = "";
            }

            // The refund amount arrives in minor units and is sent in major units, so 1250 becomes
            // 12.5.
            write(jsonBasedUtils.refund(refundData.getAmount() / 100.0, refundData.getMerchIdx(), refundData.getRrn()));
            read();
            Message message = jsonBasedUtils.getMessage(mes);
            if (!isError(message)) {
                resultData = jsonBasedUtils.getResultData(message);
                resultData.setAmount(refundData.getAmount());
                if (!StringUtils.isEmpty(resultData.getReceipt())) {
                    resultData.setReceipt(Base64.encodeToString(resultData.getReceipt().getBytes("UTF-8"), Base64.NO_WRAP));
                }
                resultData.setMerchIdx(refundData.getMerchIdx());

                sendResult(RESULT_OK, gson.toJson(resultData));
            } else {
                sendResult(RESULT_ERROR, getResponseCode(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            sendResult(RESULT_ERROR, "");
        }
    }

    /**
     * A method that periodically sends a service message to the device while running.
     */
    private void sendServiceMessage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Socket started = socket;
                while (isRunning && socket == started) {
                    // A service message is written every 1500 ms until isRunning goes false at the
                    // end of the command thread or the connection it started on is replaced.
                    Utils.sleep(1500);
                    if (isRunning && socket == started) {
                        write(jsonBasedUtils.serviceMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * A method that reads result message from device.
     */
    private void read() {
        try {
            log.debug("read()");
            // mesList is consumed in order, and readCount is the index of the next unread message.
            // A wait is needed only when everything queued has already been read.
            if (mesCount() <= readCount) {
                log.debug("waiting");
                isReading = true;
                int timeout = 120000;
                int wait = 0;
                int step = 20;
                // Polls every 20 ms for up to 120000 ms, which is 6000 checks, until a message
                // past readCount is queued. isReading is what lets readLoop pull bytes from the
                // socket in the meantime.
                while (mesCount() <= readCount && wait < timeout) {
                    Utils.sleep(step);
                    wait += step;
                }
                isReading = false;
            }
            byte[] next = null;
            synchronized (mesList) {
                if (!mesList.isEmpty() && readCount < mesList.size()) {
                    next = mesList.get(readCount);
                    readCount++;
                }
            }
            if (next != null) {
                mes = next;
                log.info("<< " + Utils.bytesToHex(mes));
                // Service messages are skipped here. Through isSMS this read is repeated, so mes
                // ends up holding the next message that is not a service message.
                isSMS();
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            destroy();
        }
    }

    private int mesCount() {
        synchronized (mesList) {
            return mesList.size();
        }
    }

    /**
     * A method that read message in loop from device.
     */
    private void readLoop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                log.debug("readLoop() start");
                // The loop ends once isRunning is false or the socket is gone or its input is
                // shut. Bytes are only read while read() is waiting.
                while (isRunning) {
                    if (socket == null || socket.isInputShutdown() || socket.isClosed()) {
                        return;
                    }
                    if (isReading) {
                        readMes();
                        Utils.sleep(50);
                    }
                }
                log.debug("readLoop() finished");
            }
        }).start();
    }

    /**
     * A method that read message once from device.
     */
    private void readMes() {
        byte[] buffer = new byte[2048];
        try {
            // This blocks until the device sends data. -1 means the peer closed the stream, so the
            // connection is torn down.
            int rbLen = in.read(buffer);
            if(rbLen == -1) {
                log.debug("rbLen == -1");
                destroy();
                return;
            }
            log.debug("< " + Utils.bytesToHex(buffer));
            synchronized (mesList) {
                parseMes(Arrays.copyOf(buffer, rbLen));
            }
        } catch (Exception e) {
            log.error(e.toString());
        }
    }

    /**
     * A method that parse message. Also message that is sent in parts.
     */
    private void parseMes(byte[] buffer) {
        try {
            // A buffer with no non-zero byte carries no frame and is ignored.
            if (isZeroCheck(buffer)) {
                log.warn("isZeroCheck true");
                return;
            }

            String mes = null;
            try {
                mes = StringUtils.chop(new String(buffer, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                log.warn("parseMes().1 " + e.toString());
            }

            if(Utils.isJson(mes)) {
                // The whole buffer parsed as JSON once its last character was chopped, so the last
                // byte is dropped here and the rest is queued as one message.
                mesList.add(Arrays.copyOf(buffer, buffer.length - 1));
                buff = null;
            } else {
                if (buffer[0] == '{') {
                    int mesStartPos = 0;
                    int mesEndPos = 0;
                    for (int i = 1; i < buffer.length; i++) {
                        // A frame ends where '}' is directly followed by a 0x00 byte. The frame
                        // excludes that 0x00, and the next frame starts on the byte after it.
                        if (buffer[i - 1] == '}' && buffer[i] == 0x00) {
                            mesEndPos = i;
                            mesList.add(Arrays.copyOfRange(buffer, mesStartPos, mesEndPos));
                            mesStartPos = mesEndPos + 1;
                        }
                    }
                    // No terminator was found in this buffer, so all of it is kept in buff as the
                    // start of a frame that later reads continue.
                    if (mesStartPos == 0) {
                        buff = buffer;
                    } else {
                        // Ending in 0x00 means no partial frame is left over. Otherwise the
                        // unterminated tail is kept and parsed again on its own.
                        if (buffer[buffer.length - 1] == 0x00) {
                            buff = null;
                        } else {
                            buff = Arrays.copyOfRange(buffer, mesStartPos, buffer.length);
                            parseMes(buff);
                        }
                    }
                } else {
                    // This buffer does not start with '{', so it continues the frame held in buff.
                    // Frames are split only once a chunk ends in 0x00; until then chunks just
                    // accumulate.
                    if(buffer[buffer.length - 1] == 0x00) {
                        buff = Bytes.concat(buff, Arrays.copyOf(buffer, buffer.length));
                        int mesStartPos = 0;
                        int mesEndPos = 0;
                        for (int i = 1; i < buff.length; i++) {
                            if (buff[i - 1] == '}' && buff[i] == 0x00) {
                                mesEndPos = i;
                                mesList.add(Arrays.copyOfRange(buff, mesStartPos, mesEndPos));
                                mesStartPos = mesEndPos + 1;
                            }
                        }
                        buff = null;
                    } else {
                        buff = Bytes.concat(buff, Arrays.copyOf(buffer, buffer.length));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A method that checks if message is service message or not.
     * if true then sends status message to POS and reads the next message from the device
     *
     */
    private void isSMS() {
        Message message = jsonBasedUtils.getMessage(mes);
        // Non-zero status codes go to the web view as progress before the following message is
        // read. Status "0" and a missing code are not forwarded.
        if(message.method.equals("ServiceMessage")) {
            String statusCode = message.params.LastStatMsgCode;
            if(statusCode != null && !statusCode.equals("0")) {
                sendResult(RESULT_STATUS, statusCode);
            }
            read();
        }
    }

    /**
     * @param  buf  byte array of message that received from the device
     * A method that check if received message is zero
     * @return boolean variable, true if received message is zero and false if received message is not zero
     */
    private boolean isZeroCheck(byte[] buf) {
        boolean res =true;
        for (byte b : buf) {
            if (b != 0) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     *
     * @return boolean variable, true if received message is on error
     */
    private boolean isError(Message message) {
        // A reply that could not be read as a message counts as an error.
        if(message == null) {return true;}
        return message.error;
    }

    /**
     * @return String variable, in which error code of received message is located
     */
    private String getResponseCode(Message message) {
        // Returns an empty code when the message or its params are missing.
        if(message == null) {return "";}
        if(message.params == null) {return "";}
        return message.params.responseCode;
    }

    /**
     * @param  buf  byte array of message that will be sent to device
     * A method that send message to the device
     */
    private void write(byte[] buf) {
        if(socket == null) return;
        if(socket.isOutputShutdown() || socket.isClosed()) return;
        try {
            log.info(">> " + Utils.bytesToHex(buf));
            out.write(buf);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            destroy();
        }
    }

    /**
     * @param  ch  byte that will be sent to device
     * A method that send byte to the device
     */
    private void write(byte ch) {
        if(socket.isOutputShutdown() || socket.isClosed()) return;
        try {
            log.info(">> "+String.format("%02X",ch));
            out.write(ch);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            destroy();
        }
    }

    /**
     * @param  resultCode  integer with result type
     * @param  message  string with text, describing what happend
     * A method that sends result to the web view
     */
    private void sendResult(int resultCode, String message) {
        log.info("sendResult: " + resultCode);
        // The message is embedded in a single-quoted JS call. A null message is concatenated as
        // the text null.
        String escaped = escapeJs(message);
        // Result codes other than the three constants send nothing.
        switch (resultCode) {
            case RESULT_STATUS:
                webViewSender.sendResult("app.banking.protocols.windows_jsonbased_privatbank_ip.statuscode('" + escaped + "');");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.windows_jsonbased_privatbank_ip.error('" + escaped + "');");
                break;
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.windows_jsonbased_privatbank_ip.success('" + escaped + "');");
                break;
        }
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(String value) {
        if (value == null) return null;
        // Backslashes are escaped first, otherwise the backslashes added for quotes and newlines
        // would be doubled.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * A method that cleans memory and variables during processing.
     */
    public void clear() {
        log.debug("clear");
        try {
            synchronized (mesList) {
                mesList.clear();
                buff = new byte[0];
                mes = null;
                readCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
    }

    /**
     * A method that close and release connection to any free resources.
     */
    @Override
    public void destroy() {
        log.debug("destroy");
        try {
            // Clearing first resets the message queue and readCount, so a later command starts
            // reading from index 0.
            clear();
            if(socket != null && !socket.isClosed()) {
                // Shutting down input makes readLoop see isInputShutdown and stop.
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
            log.error(e.toString());
        }
    }
}
