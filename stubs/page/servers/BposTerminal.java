/*
 * Stand-in for a card terminal reached through the BPOS library (see the BPOSLib stand-in in
 * stubs/src/ua/com/bkc/bposlib): it answers that stand-in's line protocol, one JSON object a line.
 * It keeps a batch of confirmed operations and answers from what it is asked:
 * - Purchase approves amounts from 1 up to the limit (else declines: error 4, responseCode "51");
 *   the sale waits for Confirm (Cancel drops it). Status lines 1 (present card) and 2 (enter PIN)
 *   come first, one step apart.
 * - Refund needs a confirmed sale with that RRN and no more than what is left of it (else declines
 *   with "12"); it waits for Confirm too. PurchaseService "0054//<rrn>" on the REFUND merchant is
 *   the same refund, done at once.
 * - Settlement totals and closes the merchant's batch; ReqCurrReceipt gives the last receipt;
 *   POSGetInfo names the merchants: "<terminal id>/PURCHASE/REFUND" (merchant 1 and 2).
 * Anything else is refused with error 2.
 *   java stubs/page/servers/BposTerminal.java <host> <port> [limit in cents [step ms]]
 */
package servers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BposTerminal implements Closeable {
    static final String TERMINAL_ID = "T0000042";
    static final int REFUND_MERCHANT = 2;

    private final ServerSocket server;
    private final Thread acceptor;
    private final long limit;
    private final int step;
    private final List<Operation> batch = new ArrayList<>();
    private Operation pending;
    private String lastReceipt;
    private int invoice;

    static class Operation {
        String type, rrn;
        int amount, merchIdx, invoice, refunded;
    }

    public static BposTerminal start(String host, int port) throws IOException {
        return new BposTerminal(host, port, 1_000_000, 100);
    }

    BposTerminal(String host, int port, long limit, int step) throws IOException {
        this.limit = limit;
        this.step = step;
        server = new ServerSocket(port, 5, InetAddress.getByName(host));
        acceptor = new Thread(this::serve, "bpos-terminal");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        try {
            acceptor.join(); // until its accept has returned, the port still takes connections
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (server.isClosed()) { // taken while closing
                    s.close();
                    return;
                }
                new Thread(() -> talk(s), "bpos-terminal-link").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void talk(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                send(out, answer(line, out));
            }
        } catch (IOException | InterruptedException e) {
            // the library closed the link
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Sends the status lines of the request and returns its final line. */
    private String answer(String request, OutputStream out) throws IOException, InterruptedException {
        String op = field(request, "op");
        int amount = number(request, "amount");
        int merchIdx = number(request, "merchIdx");
        if (op.equals("Purchase") || op.equals("Refund") || op.equals("PurchaseService")) {
            for (int stat = 1; stat <= 2; stat++) {
                send(out, "{\"stat\":" + stat + "}");
                Thread.sleep(step);
            }
        }
        synchronized (this) {
            switch (op) {
                case "Purchase":
                    if (amount < 1 || amount > limit) return decline("51");
                    return approve("PURCHASE", amount, merchIdx, false);
                case "Refund":
                    return refund(amount, merchIdx, field(request, "rrn"), false);
                case "PurchaseService":
                    String params = field(request, "params");
                    if (merchIdx != REFUND_MERCHANT || !params.startsWith("0054//")) break;
                    return refund(amount, merchIdx, params.substring(6), true);
                case "Confirm":
                    if (pending == null) break;
                    batch.add(pending);
                    pending = null;
                    return "{\"result\":0}";
                case "Cancel":
                    if (pending == null) break;
                    pending = null;
                    return "{\"result\":0}";
                case "Settlement":
                    return settle(merchIdx);
                case "ReqCurrReceipt":
                    if (lastReceipt == null) break;
                    return "{\"result\":0,\"receipt\":\"" + escape(lastReceipt) + "\"}";
                case "POSGetInfo":
                    return "{\"result\":0,\"terminalInfo\":\"" + TERMINAL_ID + "/PURCHASE/REFUND\"}";
            }
            return "{\"result\":1,\"error\":2}";
        }
    }

    private static String decline(String responseCode) {
        return "{\"result\":1,\"error\":4,\"responseCode\":\"" + responseCode + "\"}";
    }

    private String refund(int amount, int merchIdx, String rrn, boolean atOnce) {
        for (Operation sale : batch) {
            if (sale.type.equals("PURCHASE") && sale.rrn.equals(rrn) && amount >= 1 && amount <= sale.amount - sale.refunded) {
                sale.refunded += amount;
                return approve("REFUND", amount, merchIdx, atOnce);
            }
        }
        return decline("12");
    }

    private String approve(String type, int amount, int merchIdx, boolean atOnce) {
        Operation o = new Operation();
        o.type = type;
        o.amount = amount;
        o.merchIdx = merchIdx;
        o.invoice = ++invoice;
        o.rrn = String.format("%012d", 410000000000L + o.invoice);
        if (atOnce) batch.add(o);
        else pending = o;
        lastReceipt = type + "\nTERMINAL " + TERMINAL_ID + "\nMERCHANT " + merchIdx + "\nINVOICE " + o.invoice
                + "\nRRN " + o.rrn + "\nCARD 4111********1111\nAMOUNT " + amount / 100 + "." + String.format("%02d", amount % 100)
                + "\nAPPROVED";
        return "{\"result\":0,\"amount\":" + amount + ",\"rrn\":\"" + o.rrn + "\",\"authCode\":\"" + String.format("%06d", 100000 + o.invoice)
                + "\",\"invoiceNum\":" + o.invoice + ",\"pan\":\"4111********1111\",\"merchantId\":\"M00" + merchIdx
                + "\",\"terminalId\":\"" + TERMINAL_ID + "\",\"issuerName\":\"VISA\",\"signVerif\":0}";
    }

    private String settle(int merchIdx) {
        int count = 0;
        long total = 0;
        for (Operation o : new ArrayList<>(batch)) {
            if (o.merchIdx == merchIdx) {
                count++;
                total += o.type.equals("REFUND") ? -o.amount : o.amount;
                batch.remove(o);
            }
        }
        lastReceipt = "SETTLEMENT\nTERMINAL " + TERMINAL_ID + "\nOPERATIONS " + count + "\nTOTAL " + total / 100 + "."
                + String.format("%02d", Math.abs(total % 100));
        return "{\"result\":0,\"amount\":" + total + ",\"receipt\":\"" + escape(lastReceipt) + "\"}";
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.]+)").matcher(json);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }

    static int number(String json, String name) {
        String v = field(json, name);
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    public static void main(String[] args) throws Exception {
        long limit = args.length > 2 ? Long.parseLong(args[2]) : 1_000_000;
        int step = args.length > 3 ? Integer.parseInt(args[3]) : 100;
        BposTerminal t = new BposTerminal(args[0], Integer.parseInt(args[1]), limit, step);
        System.out.println("BPOS terminal stand-in on " + args[0] + ":" + t.port() + ", limit " + limit + " cents");
        Thread.currentThread().join();
    }
}
