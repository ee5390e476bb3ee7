/*
 * Runs one payment-terminal operation at a time over a TCP connection, driven by JSON requests
 * from the web view. processJson starts a worker thread that connects to the configured ip and
 * port, parses the request and dispatches to purchase, refund or closeShift. Each operation writes
 * one null-terminated JSON command built by VerifonePrivatBankUtils, then read gathers bytes in
 * the shared buffer until a terminator arrives, reporting and skipping ServiceMessage replies.
 * Outcomes go back as JavaScript calls through sendResult. The socket, streams, buffer and mes
 * fields are shared by the worker thread and, for non-x990 purchases, a polling thread; isRunning
 * gates new requests and is cleared only after the connection is closed.
 */
package pro.renbevia.module.banking.verifone;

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
import java.net.Socket;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.RefundData;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.ResultData;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.Verifone;
import pro.renbevia.utils.Utils;

public class VerifonePrivatBankTcpIpAdapter {
    static Logger log = LoggerFactory.getLogger(VerifonePrivatBankTcpIpAdapter.class);

    private static Gson gson = new Gson();
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_STATUS = 2;

    private WebViewSender webViewSender = null;
    private String ip = "";
    private String port = "2000";

    private volatile Socket socket = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;
    private BufferedReader br = null;
    /**
     * Holds bytes received across successive reads (10 KB); buffLength counts how many leading
     * bytes are valid.
     */
    private byte[] buff = new byte[1024 * 10];
    private int buffLength = 0;
    /**
     * Last complete JSON frame split out of the buffer; read sets it to null first, and callers
     * decode it with getMessage.
     */
    private byte[] mes = null;
    /**
     * Volatile because the polling thread started by sendServiceMessage reads it to know when to
     * stop.
     */
    private volatile boolean isRunning = false;
    private InitComponents.Verifone verifone = null;
    private VerifonePrivatBankUtils verifoneUtils = null;

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public VerifonePrivatBankTcpIpAdapter(WebViewSender webViewSender, InitComponents.Verifone verifone) {
        this.webViewSender = webViewSender;
        this.verifone = verifone;
        this.verifoneUtils = new VerifonePrivatBankUtils();
    }

    /**
     * The synchronized check-and-set lets only one operation run at a time; a call made while
     * another is running is dropped and sends no result to the web view.
     */
    public synchronized void processJson(String json) {
        if (!isRunning) {
            isRunning = true;

            try {
                Thread separateThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Closes any socket left from an earlier run before a new one is
                            // assigned to the shared field.
                            destroy();
                            InetAddress address = InetAddress.getByName(verifone.ip);
                            socket = new Socket(address, Integer.parseInt(verifone.port));
                            // A reply that takes longer than 120 seconds makes the blocking read
                            // throw, and read then closes the socket.
                            socket.setSoTimeout(1000 * 120);
                            InputStream sin = socket.getInputStream();
                            OutputStream sout = socket.getOutputStream();

                            in = new DataInputStream(sin);
                            out = new DataOutputStream(sout);

                            Utils.sleep(250);

                            CardPaymentRequest cardPaymentRequest = gson.fromJson(json, CardPaymentRequest.class);
                            Verifone ver = cardPaymentRequest.verifone;

                            // A command that matches none of these cases sends no result; the
                            // connection is still closed below.
                            switch (ver.command) {
                                case "cardPayment":
                                    purchase(cardPaymentRequest);
                                    break;
                                case "cardRefund":
                                    refund(ver.refundData);
                                    break;
                                case "closeShift":
                                    closeShift(ver.merchId);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendResult(RESULT_ERROR, "");
                            destroy();
                            isRunning = false;
                        }

                        // Runs after every dispatch as well as after the catch block, so each
                        // request gets its own connection; destroy does nothing once the socket is
                        // null.
                        destroy();
                        isRunning = false;
                    }
                });

                separateThread.start();
            } catch (Exception e) {
                e.printStackTrace();
                sendResult(RESULT_ERROR, "");
                isRunning = false;
            }
        }
    }

    private void closeShift(int merchId) {
        ResultData resultData = new ResultData();

        try {
            // Exceptions in this method are only printed, so no result reaches the web view; on
            // success it sends an empty ResultData as JSON.
            write(verifoneUtils.closeShift(merchId));
            read();
            pro.renbevia.module.banking.verifone.model.verifonePrivatbank.Message message = verifoneUtils.getMessage(mes);
            if (!isError(message)) {
                sendResult(RESULT_OK, gson.toJson(resultData));
            } else {
                sendResult(RESULT_ERROR, getResponseCode(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void purchase(CardPaymentRequest cardPaymentRequest) {
        ResultData resultData = new ResultData();

        try {
            write(verifoneUtils.purchase(cardPaymentRequest.cashless, verifone.currency, cardPaymentRequest.verifone.merchId));

            // Only for models other than x990 (compared case-insensitively), a polling thread
            // requests status codes while the purchase reply is awaited.
            if (!verifone.model.toLowerCase().equals("x990"))
                sendServiceMessage();

            read();

            pro.renbevia.module.banking.verifone.model.verifonePrivatbank.Message message = verifoneUtils.getMessage(mes);
            if (!isError(message)) {
                resultData = verifoneUtils.getResultData(message);
                // The receipt is Base64-encoded as UTF-8 with NO_WRAP, so it has no line breaks
                // inside the JavaScript string argument.
                resultData.setReceipt(Base64.encodeToString(resultData.getReceipt().getBytes("UTF-8"), Base64.NO_WRAP));
                resultData.setMerchIdx(cardPaymentRequest.verifone.merchId);

                sendResult(RESULT_OK, gson.toJson(resultData));
            } else {
                sendResult(RESULT_ERROR, getResponseCode(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(RESULT_ERROR, "");
        }
    }

    private void refund(RefundData refundData) {
        ResultData resultData = new ResultData();

        try {
            // The refund amount arrives in minor units and is converted to major units, e.g. 12345
            // becomes 123.45, which the utils format as "123.45".
            double amount = refundData.getAmount() / 100.00;

            write(verifoneUtils.refund(amount, verifone.currency, refundData.getMerchIdx(), refundData.getRrn()));

            read();

            pro.renbevia.module.banking.verifone.model.verifonePrivatbank.Message message = verifoneUtils.getMessage(mes);
            if (!isError(message)) {
                resultData = verifoneUtils.getResultData(message);
                resultData.setReceipt(Base64.encodeToString(resultData.getReceipt().getBytes("UTF-8"), Base64.NO_WRAP));
                resultData.setMerchIdx(refundData.getMerchIdx());

                sendResult(RESULT_OK, gson.toJson(resultData));
            } else {
                sendResult(RESULT_ERROR, getResponseCode(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(RESULT_ERROR, "");
        }
    }

    private void sendServiceMessage() {
        // Captures the current socket so the loop stops once isRunning is cleared or destroy
        // replaces or nulls the socket; until then it sends a ServiceMessage request every 1500
        // ms.
        final Socket current = socket;
        new Thread(new Runnable() {
            public void run() {
                while (isRunning && socket == current) {
                    Utils.sleep(1500);
                    if (isRunning && socket == current) {
                        write(verifoneUtils.serviceMessage());
                    }
                }
            }
        }).start();
    }

    private void read() {
        try {
            // Returning here leaves mes null, so the caller's getMessage returns null and the
            // operation is reported as an error with an empty code.
            if (socket.isInputShutdown() || socket.isClosed()) return;

            Arrays.fill(buff, (byte) 0);
            mes = null;

            readAll();
            isSMS();
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    private void readAll() {
        try {
            byte[] old = Arrays.copyOfRange(buff, 0, buffLength);
            // At end of stream read returns -1, copyOfRange then throws, and the wrapped exception
            // reaches read, which closes the socket.
            int len = in.read(buff);
            byte[] inc = Arrays.copyOfRange(buff, 0, len);

            // New bytes are appended after the previously kept ones, and the array is padded back
            // to its fixed size.
            buff = Arrays.copyOf(Bytes.concat(old, inc), buff.length);
            buffLength = old.length + inc.length;

            byte[] all = Arrays.copyOfRange(buff, 0, buffLength);

            // messages are null-terminated; keep reading until the data ends with a terminator
            if (all[all.length - 1] == 0) {
                System.out.println("<-- " + bytesToHex(all));
                // Splits the data at each zero byte; every frame that parses as JSON replaces mes,
                // so the last JSON frame wins, while non-JSON frames are only logged.
                int off = 0;
                for (int i = 0; i < all.length; i++) {

                    if (all[i] == 0) {
                        byte[] data = Arrays.copyOfRange(all, off, i);
                        System.out.println("< " + bytesToHex(data));
                        if (Utils.isJson(new String(data, "UTF-8"))) {
                            System.out.println("<- " + new String(data, "UTF-8"));
                            buffLength = 0;
                            mes = data;
                        } else {
                            System.out.println("<!- " + new String(data, "UTF-8"));
                            buffLength = 0;
                        }

                        i++;
                        // The next frame starts just past the terminator.
                        off = i;
                    }
                }
            } else {
                // Reads further chunks recursively until the gathered data ends with a zero byte.
                readAll();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * A ServiceMessage reply answers the polling thread: its LastStatMsgCode, when present, goes
     * to the web view as a status update, and reading continues recursively until another kind of
     * reply arrives. A null message throws here, and read catches it and closes the socket.
     */
    private void isSMS() {
        pro.renbevia.module.banking.verifone.model.verifonePrivatbank.Message message = verifoneUtils.getMessage(mes);
        if (message.method.equals("ServiceMessage")) {
            if (message.params.LastStatMsgCode != null) {
                sendResult(RESULT_STATUS, message.params.LastStatMsgCode);
            }
            read();
        }
    }

    /**
     * A reply that failed to parse counts as an error.
     */
    private boolean isError(pro.renbevia.module.banking.verifone.model.verifonePrivatbank.Message message) {
        if (message == null) return true;
        return message.error;
    }

    private String getResponseCode(pro.renbevia.module.banking.verifone.model.verifonePrivatbank.Message message) {
        if (message == null) return "";
        if (message.params == null) return "";
        return message.params.responseCode;
    }

    private void write(byte[] data) {
        // Copies the field once, because destroy on another thread may set it to null between the
        // checks and the write.
        Socket s = socket;
        if (s == null) return;
        if (s.isOutputShutdown() || s.isClosed()) return;

        try {
            System.out.println("-> " + new String(data, "UTF-8"));
            out.write(data);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    /**
     * Logs the byte as two uppercase hex digits before sending it.
     */
    private void write(byte data) {
        if (socket.isOutputShutdown() || socket.isClosed()) return;

        try {
            System.out.println("-> " + String.format("%02X", data));
            out.write(data);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    /**
     * Maps the status to one of three JavaScript callbacks, with model escaped and placed inside
     * single quotes; other status values send nothing.
     */
    private void sendResult(int status, String model) {
        switch (status) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.windows_verifone_ip.success('" + escapeJs(model) + "');");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.windows_verifone_ip.error('" + escapeJs(model) + "');");
                break;
            case RESULT_STATUS:
                webViewSender.sendResult("app.banking.protocols.windows_verifone_ip.statuscode('" + escapeJs(model) + "');");
                break;
        }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and line breaks are not
     * doubled, e.g. it's becomes it\'s; a null model becomes the text null.
     */
    private static String escapeJs(String s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Shuts down both directions before closing; the finally block still closes the socket and
     * clears the field if a shutdown call throws. IOException is only printed.
     */
    public void destroy() {
        try {
            if (socket != null)
                if (!socket.isClosed()) {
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
     * Each byte becomes two uppercase hex digits; masking with 0xFF maps negative bytes correctly,
     * e.g. -1 becomes FF.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
