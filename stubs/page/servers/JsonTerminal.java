/*
 * Stand-in for a card terminal speaking the JSON ECR protocol of the app's Verifone PrivatBank
 * adapters (init.verifone.isPrivatBank) and of the JSON-based devices (initDevice, protocol
 * android_jsonbased_privatbank_ip/_usb): each message is a UTF-8 JSON object followed by a NUL byte,
 * both ways. A TCP server on this machine; the USB serial paths reach it through the
 * com.felhr.usbserial stand-in.
 *   java stubs/page/servers/JsonTerminal.java <host> <port> [limit=<cents>] [delay=<ms>] [split]
 * Purchase is approved up to the limit (default 100000 cents), else declined with responseCode 51;
 * Refund/ServiceRefund need the RRN of an approved purchase for at most its amount, else 12. The
 * answer comes after the delay (the customer at the terminal, default 2000 ms); until then each
 * ServiceMessage poll is answered with LastStatMsgCode "1" (waiting for the card), "0" when idle.
 * Verify closes the shift. "split" writes each message in two parts, 50 ms apart.
 */
package servers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonTerminal implements Closeable {
    /** Every message received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private long limit = 100000, delay = 2000;
    private final boolean split;
    private final Map<String, Long> approved = new HashMap<>();
    private int seq;

    public static void main(String[] args) throws Exception {
        JsonTerminal t = start(args[0], Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("JSON terminal on " + args[0] + ":" + t.port());
        Thread.sleep(Long.MAX_VALUE);
    }

    public static JsonTerminal start(String host, int port, String... settings) throws IOException {
        return new JsonTerminal(new ServerSocket(port, 5, InetAddress.getByName(host)), Arrays.asList(settings));
    }

    private JsonTerminal(ServerSocket server, List<String> settings) {
        this.server = server;
        for (String s : settings) {
            if (s.startsWith("limit=")) limit = Long.parseLong(s.substring(6));
            if (s.startsWith("delay=")) delay = Long.parseLong(s.substring(6));
        }
        split = settings.contains("split");
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "json-terminal-conn");
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "json-terminal");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(50);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            String pending = null;
            long due = 0;
            while (true) {
                int b;
                try {
                    b = in.read();
                } catch (SocketTimeoutException idle) {
                    b = -2;
                }
                if (b == -1) return;
                if (b > 0) msg.write(b);
                if (b == 0 && msg.size() > 0) {
                    String m = new String(msg.toByteArray(), StandardCharsets.UTF_8);
                    msg.reset();
                    received.add(m);
                    if ("ServiceMessage".equals(field(m, "method"))) {
                        send(out, "{\"method\":\"ServiceMessage\",\"step\":0,\"params\":{\"msgType\":\"getLastStatMsgCode\","
                                + "\"LastStatMsgCode\":\"" + (pending != null ? "1" : "0") + "\"},\"error\":false}");
                    } else {
                        pending = m;
                        due = System.currentTimeMillis() + ("Verify".equals(field(m, "method")) ? 0 : delay);
                    }
                }
                if (pending != null && System.currentTimeMillis() >= due) {
                    send(out, answer(pending));
                    pending = null;
                }
            }
        } catch (IOException closed) {
            // the app hung up
        }
    }

    private synchronized String answer(String m) {
        String method = field(m, "method");
        if ("Verify".equals(method)) {
            return "{\"method\":\"Verify\",\"step\":0,\"params\":{\"merchantId\":\"" + field(m, "merchantId") + "\"},\"error\":false}";
        }
        String amount = field(m, "amount");
        long cents = new BigDecimal(amount == null ? "0" : amount.replace(',', '.')).movePointRight(2).longValue();
        boolean refund = !"Purchase".equals(method);
        Long paid = refund ? approved.get(field(m, "rrn")) : null;
        String rc = refund ? (paid != null && cents <= paid ? null : "12") : (cents <= limit ? null : "51");
        if (rc != null) {
            return "{\"method\":\"" + method + "\",\"step\":0,\"params\":{\"responseCode\":\"" + rc + "\"},\"error\":true,"
                    + "\"errorDescription\":\"Declined\"}";
        }
        seq++;
        String rrn = String.format("5%011d", seq), auth = String.format("B%05d", seq);
        if (refund) approved.remove(field(m, "rrn")); else approved.put(rrn, cents);
        String merchant = "MERCHANT" + field(m, "merchantId"), sum = String.format("%d.%02d", cents / 100, cents % 100);
        String receipt = merchant + "\\nT0000002\\n" + (refund ? "\u041f\u041e\u0412\u0415\u0420\u041d\u0415\u041d\u041d\u042f " : "\u041e\u041f\u041b\u0410\u0422\u0410 ")
                + sum + "\\n424242******4242\\nAUTH " + auth + " RRN " + rrn + "\\nAPPROVED\\n";
        return "{\"method\":\"" + method + "\",\"step\":0,\"params\":{\"amount\":\"" + sum + "\",\"approvalCode\":\"" + auth
                + "\",\"bankaquirer\":\"STAND-IN BANK\",\"invoiceNumber\":\"" + String.format("%06d", seq)
                + "\",\"issuerName\":\"VISA\",\"merchant\":\"" + merchant + "\",\"pan\":\"424242******4242\",\"rrn\":\"" + rrn
                + "\",\"signVerif\":\"0\",\"terminalId\":\"T0000002\",\"receipt\":\"" + receipt + "\"},\"error\":false}";
    }

    private void send(OutputStream out, String json) throws IOException {
        byte[] b = Arrays.copyOf(json.getBytes(StandardCharsets.UTF_8), json.getBytes(StandardCharsets.UTF_8).length + 1);
        int half = b.length / 2;
        if (b[half] == '{') half++;
        out.write(b, 0, split ? half : b.length);
        out.flush();
        if (split) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(b, half, b.length - half);
            out.flush();
        }
    }

    /** The string value of a field in flat JSON text, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
