/*
 * Stand-in for a Verifone card terminal speaking the ECR protocol the app's VerifoneTcpIpAdapter
 * and VerifoneComAdapter use: frames STX payload ETX LRC (LRC = XOR of payload and ETX), payload =
 * code + two-digit type + "." + fields separated by FS (0x1C), ACK/NAK single bytes. A TCP server on
 * this machine; the app's USB serial path reaches it through the com.felhr.usbserial stand-in.
 *   java stubs/page/servers/VerifoneTerminal.java <host> <port> [limit=<cents>] [model=x990] [split]
 * Purchase (PUR10) and refund (REF10): ACK, a status message (SMS), an interim frame, then the
 * result frame (code 00, or 51 above the limit, default 100000 cents; a refund needs the RRN of an
 * approved purchase for at most its amount, else 12), each waiting for the app's ACK; the closing
 * PUR13/REF13 is acknowledged. Close shift (STL10): ACK, then the shift's count and total.
 * A frame whose LRC would be 0x00, ACK or NAK (bytes the app's readers take for an end or a
 * control byte) gets a trailing space. "split" writes each frame in two parts, 50 ms apart, as a
 * slow serial line delivers it.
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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerifoneTerminal implements Closeable {
    static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;
    static final String FS = "\u001c";
    static final Charset CP1251 = Charset.forName("windows-1251");

    /** Every request payload received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final long limit;
    private final boolean x990, split;
    private final Map<String, Long> approved = new HashMap<>();
    private int seq, shiftCount;
    private long shiftTotal;

    public static void main(String[] args) throws Exception {
        VerifoneTerminal t = start(args[0], Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Verifone terminal on " + args[0] + ":" + t.port());
        Thread.sleep(Long.MAX_VALUE);
    }

    public static VerifoneTerminal start(String host, int port, String... settings) throws IOException {
        return new VerifoneTerminal(new ServerSocket(port, 5, InetAddress.getByName(host)), Arrays.asList(settings));
    }

    private VerifoneTerminal(ServerSocket server, List<String> settings) {
        this.server = server;
        long l = 100000;
        for (String s : settings) if (s.startsWith("limit=")) l = Long.parseLong(s.substring(6));
        limit = l;
        x990 = settings.contains("model=x990");
        split = settings.contains("split");
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "verifone-conn");
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "verifone-terminal");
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
                String p = readFrame(in, out);
                if (p == null || p.length() < 6) continue;
                received.add(p);
                String code = p.substring(0, 3);
                String[] f = p.substring(6).split(FS, -1);
                out.write(ACK);
                out.flush();
                if (!p.startsWith("10", 3)) continue; // PUR13/REF13: acknowledged
                Thread.sleep(100); // the customer at the terminal
                if (code.equals("STL")) {
                    synchronized (this) {
                        send(in, out, "STL12.00" + FS + shiftCount + FS + shiftTotal + FS);
                        shiftCount = 0;
                        shiftTotal = 0;
                    }
                } else if (code.equals("PUR") || code.equals("REF")) {
                    pay(in, out, code, f);
                }
            }
        } catch (IOException | InterruptedException closed) {
            // the app hung up
        }
    }

    private void pay(InputStream in, OutputStream out, String code, String[] f) throws IOException {
        boolean refund = code.equals("REF");
        long amount = Long.parseLong(f[2]);
        String merch = f[10];
        String rc, rrn, invoice;
        synchronized (this) {
            seq++;
            rrn = String.format("4%011d", seq);
            invoice = String.format("%07d", seq);
            Long paid = refund ? approved.get(f[13]) : null;
            rc = refund ? (paid != null && amount <= paid ? "00" : "12") : (amount <= limit ? "00" : "51");
            if (rc.equals("00")) {
                if (refund) approved.remove(f[13]); else approved.put(rrn, amount);
                shiftCount++;
                shiftTotal += refund ? -amount : amount;
            }
        }
        send(in, out, "SMS10." + FS + "\u0412\u0441\u0442\u0430\u0432\u0442\u0435 \u043a\u0430\u0440\u0442\u043a\u0443" + FS);
        send(in, out, code + "11.00" + FS);
        String auth = rc.equals("00") ? String.format("A%05d", seq) : "000000"; // field 8: invoice(7) + auth code(6)
        String card = "424242******4242", merchant = "MERCHANT" + merch, terminal = "T0000001";
        String receipt = merchant + "\n" + terminal + "\n"
                + (refund ? "\u041f\u041e\u0412\u0415\u0420\u041d\u0415\u041d\u041d\u042f" : "\u041e\u041f\u041b\u0410\u0422\u0410")
                + " " + amount / 100 + "." + String.format("%02d", amount % 100) + "\n" + card + "\n"
                + "AUTH " + auth + " RRN " + rrn + "\n" + (rc.equals("00") ? "APPROVED" : "DECLINED " + rc) + "\n";
        String[] r = {f[2], f[4], "", "", card, "", "", invoice + auth, merchant, "00000000" + "0", rrn, "",
                terminal, "", x990 ? "" : receipt};
        send(in, out, code + "12." + rc + FS + String.join(FS, r) + (x990 ? FS + receipt + FS : ""));
    }

    /** Writes one frame and waits for the app's ACK, sending it again after a NAK (3 times at most). */
    private void send(InputStream in, OutputStream out, String payload) throws IOException {
        byte[] p = payload.getBytes(CP1251);
        while (lrc(p) == 0 || lrc(p) == ACK || lrc(p) == NAK) {
            p = Arrays.copyOf(p, p.length + 1);
            p[p.length - 1] = ' ';
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.write(p);
        frame.write(ETX);
        frame.write(lrc(p));
        byte[] b = frame.toByteArray();
        for (int tries = 0; tries < 3; tries++) {
            int half = split ? b.length / 2 : b.length;
            out.write(b, 0, half);
            out.flush();
            if (split) {
                sleep(50);
                out.write(b, half, b.length - half);
                out.flush();
            }
            int answer = in.read();
            if (answer != NAK) return;
        }
    }

    /** The next frame's payload (NAK sent for a bad LRC: null), skipping stray control bytes. */
    private static String readFrame(InputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) != STX) if (b < 0) throw new EOFException();
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        while ((b = in.read()) != ETX) {
            if (b < 0) throw new EOFException();
            p.write(b);
        }
        if (in.read() != lrc(p.toByteArray())) {
            out.write(NAK);
            out.flush();
            return null;
        }
        return new String(p.toByteArray(), CP1251);
    }

    static int lrc(byte[] payload) {
        int x = ETX;
        for (byte b : payload) x ^= b & 0xff;
        return x;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
