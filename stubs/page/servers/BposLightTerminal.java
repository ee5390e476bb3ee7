/*
 * Stand-in for an Ingenico card terminal speaking the "bposlight" ECR protocol of the app's
 * IngenicoTcpIpAdapter and IngenicoUsbAdapter: frames STX, payload length (2 bytes, big-endian),
 * payload "KEY=VALUE;..." (ASCII), LRC = XOR of the payload; ACK, NAK, EOT single bytes. A TCP
 * server on this machine; the USB serial path reaches it through the com.felhr.usbserial stand-in.
 *   java stubs/page/servers/BposLightTerminal.java <host> <port> [limit=<cents>] [busy=<n>]
 * Each request (REQ=PUR, CAN, SET, CON) is acknowledged with ACK (NAK for a bad LRC; EOT while
 * busy: the first n requests); PUR, CAN and SET are then answered with a frame "RSP=<req>;RC=<n>;...".
 * A purchase is approved up to the limit (default 100000 cents), else RC=51; a void needs the
 * invoice of an approved purchase, else RC=12; a close shift gives the shift's count and total.
 * Frames whose length or LRC byte would be ACK, NAK or EOT (the app's readers take such a chunk
 * for that byte) get a trailing space.
 */
package servers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BposLightTerminal implements Closeable {
    static final int STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15;

    /** Every request payload received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private long limit = 100000;
    private int busy;
    private final Map<String, Long> approved = new HashMap<>();
    private int seq, shiftCount;
    private long shiftTotal;

    public static void main(String[] args) throws Exception {
        BposLightTerminal t = start(args[0], Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("bposlight terminal on " + args[0] + ":" + t.port());
        Thread.sleep(Long.MAX_VALUE);
    }

    public static BposLightTerminal start(String host, int port, String... settings) throws IOException {
        return new BposLightTerminal(new ServerSocket(port, 5, InetAddress.getByName(host)), Arrays.asList(settings));
    }

    /** How many connections it has taken (over USB, the app's port opening). */
    public volatile int connections;

    private BposLightTerminal(ServerSocket server, List<String> settings) {
        this.server = server;
        for (String s : settings) {
            if (s.startsWith("limit=")) limit = Long.parseLong(s.substring(6));
            if (s.startsWith("busy=")) busy = Integer.parseInt(s.substring(5));
        }
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    connections++;
                    Thread c = new Thread(() -> serve(s), "bposlight-conn");
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "bposlight-terminal");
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
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int b;
                while ((b = in.read()) != STX) if (b < 0) return; // control bytes from the app
                int len = in.read() << 8 | in.read();
                byte[] p = in.readNBytes(len);
                int lrc = in.read();
                if (lrc < 0) throw new EOFException();
                String reply;
                synchronized (this) {
                    if (lrc != lrc(p) || busy > 0) {
                        out.write(lrc != lrc(p) ? NAK : EOT);
                        out.flush();
                        if (lrc == lrc(p)) busy--;
                        continue;
                    }
                    String req = new String(p, StandardCharsets.US_ASCII);
                    received.add(req);
                    out.write(ACK);
                    out.flush();
                    reply = answer(req);
                }
                if (reply == null) continue; // CON: nothing more
                Thread.sleep(100); // the customer at the terminal
                out.write(frame(reply));
                out.flush();
            }
        } catch (IOException | InterruptedException closed) {
            // the app hung up
        }
    }

    private String answer(String req) {
        Map<String, String> r = new HashMap<>();
        for (String item : req.split(";")) {
            int eq = item.indexOf('=');
            if (eq > 0) r.put(item.substring(0, eq), item.substring(eq + 1));
        }
        String cmd = r.getOrDefault("REQ", "");
        switch (cmd) {
            case "PUR": {
                long amount = Long.parseLong(r.get("AMOUNT"));
                if (amount > limit) return "RSP=PUR;RC=51;";
                seq++;
                approved.put(String.valueOf(seq), amount);
                shiftCount++;
                shiftTotal += amount;
                return "RSP=PUR;RC=0;INVOICE=" + seq + ";AMOUNT=" + amount + ";MID=" + r.get("MID") + ";TID=T0000003;PAN=424242******4242;AUTH="
                        + String.format("C%05d", seq) + ";SIGN=0;RRN=" + String.format("6%011d", seq) + ";";
            }
            case "CAN": {
                Long amount = approved.remove(r.get("INVOICE"));
                if (amount == null) return "RSP=CAN;RC=12;";
                shiftCount--;
                shiftTotal -= amount;
                return "RSP=CAN;RC=0;INVOICE=" + r.get("INVOICE") + ";";
            }
            case "SET": {
                String reply = "RSP=SET;RC=0;MID=" + r.get("MID") + ";COUNT=" + shiftCount + ";TOTAL=" + shiftTotal + ";";
                shiftCount = 0;
                shiftTotal = 0;
                return reply;
            }
            default:
                return null;
        }
    }

    static byte[] frame(String payload) {
        byte[] p = payload.getBytes(StandardCharsets.US_ASCII);
        while (control(p.length & 0xff) || control(p.length >> 8) || control(lrc(p))) {
            p = Arrays.copyOf(p, p.length + 1);
            p[p.length - 1] = ' ';
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(STX);
        f.write(p.length >> 8);
        f.write(p.length & 0xff);
        f.write(p, 0, p.length);
        f.write(lrc(p));
        return f.toByteArray();
    }

    static boolean control(int b) {
        return b == EOT || b == ACK || b == NAK;
    }

    static int lrc(byte[] payload) {
        int x = 0;
        for (byte b : payload) x ^= b & 0xff;
        return x;
    }
}
