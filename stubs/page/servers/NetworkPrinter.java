/*
 * Stand-in for a network ESC/POS receipt printer (raw TCP printing, the app's
 * escpos_universal_ethernet; printers listen on 9100). A TCP server on this machine:
 *   java stubs/page/servers/NetworkPrinter.java <host> <port> [charset]
 * Each connection is one job, read to its end (the app sends and closes, nothing is read back). It
 * shows what it got: text lines in the charset (default UTF-8) with the commands among them in
 * brackets ([init], [align center], [font 10], [raster 384x40], [qr data "..."], [cut]).
 * describe() is also how the USB and Bluetooth printer stand-ins show their bytes.
 */
package servers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkPrinter implements Closeable {
    /** Every job received (the bytes of one connection), in order. */
    public final List<byte[]> jobs = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final Charset charset;
    private final PrintStream out;

    public static void main(String[] args) throws Exception {
        NetworkPrinter p = start(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : "UTF-8", System.out);
        System.out.println("network printer on " + args[0] + ":" + p.port());
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Port 0 takes any free port; out (null: quiet) shows each job. */
    public static NetworkPrinter start(String host, int port, String charset, PrintStream out) throws IOException {
        NetworkPrinter p = new NetworkPrinter(new ServerSocket(port, 5, InetAddress.getByName(host)), Charset.forName(charset), out);
        Thread t = new Thread(p::serve, "NetworkPrinter");
        t.setDaemon(true);
        t.start();
        return p;
    }

    private NetworkPrinter(ServerSocket server, Charset charset, PrintStream out) {
        this.server = server;
        this.charset = charset;
        this.out = out;
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                byte[] job = in.readAllBytes();
                jobs.add(job);
                if (out != null) {
                    out.println("network printer: job " + jobs.size() + ", " + job.length + " bytes");
                    describe(job, charset).forEach(line -> out.println("    " + line));
                }
            } catch (IOException e) {
                if (!server.isClosed() && out != null) out.println("network printer: " + e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** ESC/POS bytes as printed lines: text in the charset, commands in brackets. */
    public static List<String> describe(byte[] d, Charset charset) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 0;
        while (i < d.length) {
            int b = d[i] & 0xFF, c = i + 1 < d.length ? d[i + 1] & 0xFF : -1;
            if (b != 0x0A && b != 0x1B && b != 0x1D) {
                if (b != 0) text.write(b);
                i++;
                continue;
            }
            line.append(new String(text.toByteArray(), charset));
            text.reset();
            if (b == 0x0A) {
                lines.add(line.toString());
                line.setLength(0);
                i++;
            } else if (b == 0x1B && c == '@') {
                line.append("[init]");
                i += 2;
            } else if (b == 0x1B && c == 'a' && i + 2 < d.length) {
                int n = d[i + 2] & 0x0F;
                line.append("[align ").append(n == 0 ? "left" : n == 1 ? "center" : "right").append(']');
                i += 3;
            } else if (b == 0x1B && (c == '!' || c == 'd') && i + 2 < d.length) {
                line.append(c == '!' ? "[font " : "[feed ").append(Integer.toHexString(d[i + 2] & 0xFF)).append(']');
                i += 3;
            } else if (b == 0x1D && c == 'V') {
                line.append("[cut]");
                i += i + 2 < d.length && (d[i + 2] & 0xFF) >= 65 ? 4 : 3;
            } else if (b == 0x1D && c == 'v' && i + 7 < d.length) {
                int wb = (d[i + 4] & 0xFF) + (d[i + 5] & 0xFF) * 256, h = (d[i + 6] & 0xFF) + (d[i + 7] & 0xFF) * 256;
                line.append("[raster ").append(wb * 8).append('x').append(h).append(']');
                i += 8 + wb * h;
            } else if (b == 0x1D && c == '(' && i + 6 < d.length) {
                int len = (d[i + 3] & 0xFF) + (d[i + 4] & 0xFF) * 256, fn = d[i + 6] & 0xFF;
                int p = i + 7, end = Math.min(d.length, i + 5 + len);
                line.append(fn == 'A' ? "[qr model " + ((d[p] & 0xFF) - '0')
                        : fn == 'C' ? "[qr module size " + (d[p] & 0xFF)
                        : fn == 'E' ? "[qr error level " + "LMQH".charAt(((d[p] & 0xFF) - '0') & 3)
                        : fn == 'P' ? "[qr data \"" + new String(d, p + 1, Math.max(0, end - p - 1), charset) + "\""
                        : fn == 'Q' ? "[qr print" : "[GS ( k " + Integer.toHexString(fn)).append(']');
                i += 5 + len;
            } else {
                line.append(String.format("[%s %02X]", b == 0x1B ? "ESC" : "GS", c & 0xFF));
                i += 2;
            }
        }
        line.append(new String(text.toByteArray(), charset));
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }
}
