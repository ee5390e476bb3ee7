/*
 * Stand-in for the terminal maker's BPOS library (ua.com.bkc.bposlib.BPOSLib): not served by any
 * registry. It speaks a line protocol of its own, one JSON object a line (UTF-8), with whatever
 * listens at the address given to CommOpenTCP (a stand-in terminal, or the companion bridge).
 * Each operation sends one line, e.g. {"op":"Purchase","amount":1250,"addAmount":0,"merchIdx":1},
 * and runs asynchronously: LastResult() is 0x02 while it waits. The terminal may answer with status
 * lines {"stat":5} (LastStatMsgCode) and ends with one line that has "result" (0x00 = done, anything
 * else an error) and optionally "error" (LastErrorCode), "responseCode" and the fields the getters
 * read: amount, rrn, authCode, invoiceNum, pan, merchantId, terminalId, issuerName, signVerif,
 * receipt, terminalInfo (missing: "" or 0). A refused or lost connection gives COMM_ERROR (0x01) as
 * LastResult and LastErrorCode.
 */
package ua.com.bkc.bposlib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class BPOSLib {
    public static final int COMM_ERROR = 0x01;

    private Socket socket;
    private BufferedReader in;
    private volatile int lastResult = 0x00;
    private volatile int lastErrorCode;
    private volatile int lastStatMsgCode;
    private volatile JsonObject answer = new JsonObject();

    /** Connects to ip:port; 0 when connected, COMM_ERROR otherwise. */
    public int CommOpenTCP(String ip, String port) {
        CommClose();
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 5000);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            socket = s;
            lastErrorCode = 0;
            lastResult = 0x00;
            return 0;
        } catch (IOException | RuntimeException e) {
            fail();
            return COMM_ERROR;
        }
    }

    public void CommClose() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        socket = null;
    }

    /** Nothing is held between instances here. */
    public static void UninitializeBPOS() {
    }

    private void fail() {
        lastErrorCode = COMM_ERROR;
        lastResult = COMM_ERROR;
    }

    private JsonObject op(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("op", name);
        return o;
    }

    /** Sends the request and waits for its final answer on a thread of its own. */
    private void run(final JsonObject request) {
        final Socket s = socket;
        final BufferedReader r = in;
        if (s == null) {
            fail();
            return;
        }
        answer = new JsonObject();
        lastStatMsgCode = 0;
        lastErrorCode = 0;
        lastResult = 0x02;
        new Thread(() -> {
            try {
                OutputStream out = s.getOutputStream();
                out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                String line;
                while ((line = r.readLine()) != null) {
                    JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                    if (o.has("result")) {
                        answer = o;
                        lastErrorCode = o.has("error") ? o.get("error").getAsInt() : 0;
                        lastResult = o.get("result").getAsInt();
                        return;
                    }
                    if (o.has("stat")) lastStatMsgCode = o.get("stat").getAsInt();
                }
            } catch (IOException | RuntimeException ignored) {
                // counted as a lost connection below
            }
            fail();
        }, "bposlib-" + request.get("op").getAsString()).start();
    }

    public void Purchase(int amount, int addAmount, byte merchIdx) {
        JsonObject o = op("Purchase");
        o.addProperty("amount", amount);
        o.addProperty("addAmount", addAmount);
        o.addProperty("merchIdx", merchIdx);
        run(o);
    }

    public void Refund(int amount, int addAmount, byte merchIdx, String rrn) {
        JsonObject o = op("Refund");
        o.addProperty("amount", amount);
        o.addProperty("addAmount", addAmount);
        o.addProperty("merchIdx", merchIdx);
        o.addProperty("rrn", rrn);
        run(o);
    }

    public void PurchaseService(byte merchIdx, int amount, String params) {
        JsonObject o = op("PurchaseService");
        o.addProperty("merchIdx", merchIdx);
        o.addProperty("amount", amount);
        o.addProperty("params", params);
        run(o);
    }

    public void Settlement(byte merchIdx) {
        JsonObject o = op("Settlement");
        o.addProperty("merchIdx", merchIdx);
        run(o);
    }

    public void Confirm() { run(op("Confirm")); }

    public void Cancel() { run(op("Cancel")); }

    public void ReqCurrReceipt() { run(op("ReqCurrReceipt")); }

    public void POSGetInfo() { run(op("POSGetInfo")); }

    public int LastResult() { return lastResult; }

    public int LastErrorCode() { return lastErrorCode; }

    public int LastStatMsgCode() { return lastStatMsgCode; }

    private String text(String name) {
        JsonElement e = answer.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private int number(String name) {
        JsonElement e = answer.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    public String ResponseCode() { return text("responseCode"); }

    public int Amount() { return number("amount"); }

    public String RRN() { return text("rrn"); }

    public String AuthCode() { return text("authCode"); }

    public int InvoiceNum() { return number("invoiceNum"); }

    public String PAN() { return text("pan"); }

    public String MerchantID() { return text("merchantId"); }

    public String TerminalID() { return text("terminalId"); }

    public String IssueName() { return text("issuerName"); }

    public int SignVerif() { return number("signVerif"); }

    public String Receipt() { return text("receipt"); }

    public String TerminalInfo() { return text("terminalInfo"); }
}
