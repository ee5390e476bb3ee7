/*
 * Stand-in for the scales the app reads (module.weights), one small scale per protocol, weighing
 * the weight in kg it is given:
 *   cas    CAS over a serial line: ENQ (0x05) is answered with ACK (0x06), DC1 (0x11) with the frame
 *          SOH STX 'S' <sign and weight, 7 chars> "kg" BCC ETX EOT (15 bytes, EOT at byte 14).
 *          With "listener" it answers nothing and streams " <weight, 7 chars>kg\r\n" every 200 ms.
 *   iks    IKS: each request ending in 0x03 ({0,0,0,0,3}) is answered with 18 ASCII digits, the
 *          weight's 5 digits in grams lowest first, then 13 zeros; with "listener" streamed instead.
 *   axis   Axis: ENQ is answered with ACK, DC1 with STX '-' <status> ' ' <6 digits, grams> CR LF;
 *          status '0' for a weight of zero or more, '3' for a negative one.
 *   shtrih Shtrih-M network scale over UDP: each datagram STX len 0x39 <password> is answered with
 *          STX 0x0B 0x39 <error 0> <mass in grams, 2 bytes little-endian> <price 4> <cost 4>.
 * "split" sends each frame in two writes 30 ms apart, as a serial line may deliver it.
 * The USB scales are TCP servers reached through the com.felhr.usbserial stand-in (page action
 * ["@usb", "pid_vid", "host:port"]); the built-in serial port (com.posin.device.SerialPort
 * stand-in) is a named pipe the CAS stream is written to.
 *   java stubs/page/servers/Scales.java <host> <port> cas|iks|axis|shtrih <kg> [listener] [split]
 *   java stubs/page/servers/Scales.java fifo <path> cas <kg>
 */
package servers;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class Scales implements Closeable {
    public final String protocol;
    public final double kg;
    private final boolean listener, split;
    /** Requests received and frames sent so far. */
    public final AtomicInteger requests = new AtomicInteger(), frames = new AtomicInteger();
    private volatile boolean closed;
    private Closeable channel;
    private int port;

    private Scales(String protocol, String kg, List<String> settings) {
        this.protocol = protocol;
        this.kg = Double.parseDouble(kg);
        this.listener = settings.contains("listener");
        this.split = settings.contains("split");
    }

    public static void main(String[] args) throws Exception {
        Scales scale = args[0].equals("fifo") ? fifo(args[1], args[3])
                : start(args[0], Integer.parseInt(args[1]), args[2], args[3], Arrays.copyOfRange(args, 4, args.length));
        System.out.println(scale.protocol + " scale weighing " + args[3] + " kg" + (args[0].equals("fifo") ? " on " + args[1] : " on port " + scale.port()));
        Thread.currentThread().join();
    }

    /** Starts the scale on host:port (0: any free port; TCP, or UDP for shtrih). */
    public static Scales start(String host, int port, String protocol, String kg, String... settings) throws IOException {
        Scales scale = new Scales(protocol, kg, Arrays.asList(settings));
        if (protocol.equals("shtrih")) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, port));
            scale.channel = socket;
            scale.port = socket.getLocalPort();
            daemon(() -> scale.answerUdp(socket));
        } else {
            ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName(host));
            scale.channel = server;
            scale.port = server.getLocalPort();
            daemon(() -> {
                while (!scale.closed) {
                    try {
                        Socket s = server.accept();
                        daemon(() -> {
                            try (s) {
                                scale.serve(s.getInputStream(), s.getOutputStream());
                            } catch (IOException ignored) {
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }
        return scale;
    }

    /** Makes a named pipe at path and streams the CAS frames into it once the port is opened. */
    public static Scales fifo(String path, String kg) throws IOException, InterruptedException {
        new ProcessBuilder("mkfifo", path).inheritIO().start().waitFor();
        Scales scale = new Scales("cas", kg, List.of("listener"));
        daemon(() -> {
            try (FileOutputStream out = new FileOutputStream(path)) {
                scale.channel = out;
                scale.serve(null, out);
            } catch (IOException ignored) {
            }
        });
        return scale;
    }

    public int port() {
        return port;
    }

    private void serve(InputStream in, OutputStream out) {
        try {
            if (listener) {
                while (!closed) {
                    send(out, frame());
                    Thread.sleep(200);
                }
            }
            for (int b; !closed && (b = in.read()) != -1; ) {
                if (protocol.equals("iks") ? b == 0x03 : b == 0x11) {
                    requests.incrementAndGet();
                    send(out, frame());
                } else if (b == 0x05 && !protocol.equals("iks")) {
                    requests.incrementAndGet();
                    out.write(0x06);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException ignored) {
            // the app went away
        }
    }

    private byte[] frame() {
        int grams = (int) Math.round(kg * 1000);
        String w = String.format(Locale.US, "%7.3f", kg);
        switch (protocol) {
            case "iks":
                String digits = String.format("%05d", grams);
                return (new StringBuilder(digits).reverse() + "0000000000000").getBytes(StandardCharsets.US_ASCII);
            case "axis":
                return String.format("\u0002-%c %06d\r\n", grams < 0 ? '3' : '0', Math.abs(grams)).getBytes(StandardCharsets.US_ASCII);
            default:
                if (listener) return (" " + w + "kg\r\n").getBytes(StandardCharsets.US_ASCII);
                byte[] f = ("\u0001\u0002S" + w + "kg\u0000\u0003\u0004").getBytes(StandardCharsets.US_ASCII);
                for (int i = 2; i < 12; i++) f[12] ^= f[i];
                return f;
        }
    }

    private void send(OutputStream out, byte[] frame) throws IOException, InterruptedException {
        int half = split ? frame.length / 2 : frame.length;
        out.write(frame, 0, half);
        out.flush();
        if (half < frame.length) {
            Thread.sleep(30);
            out.write(frame, half, frame.length - half);
            out.flush();
        }
        frames.incrementAndGet();
    }

    private void answerUdp(DatagramSocket socket) {
        byte[] buf = new byte[64];
        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (p.getLength() < 3 || buf[0] != 0x02 || buf[2] != 0x39) continue;
                requests.incrementAndGet();
                int grams = (int) Math.round(kg * 1000);
                byte[] r = {0x02, 0x0B, 0x39, 0, (byte) grams, (byte) (grams >> 8), 0, 0, 0, 0, 0, 0, 0, 0};
                socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                frames.incrementAndGet();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "scale");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (channel != null) channel.close();
    }
}
