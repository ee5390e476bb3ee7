/*
 * Stand-in for a miniFP fiscal register, driven by the app's miniFP adapters (init's miniFP and
 * initDevice protocols minifp_ip_android_v2 / minifp_usb_android_v2). A TCP server on this machine;
 * the USB serial paths reach it through the com.felhr.usbserial stand-in.
 *   java stubs/page/servers/MiniFPRegister.java <host> <port> [pass=<password>] [cash=<cents>]
 *        [print=<ms>] [chunk=<bytes>]
 * Request frame 1B, SIZE (u16 LE: command + data), CMD[2], DATA, CRC-16 (reflected 0x8408, init 0,
 * LE) over all before it. Reply TYPE, SIZE, CMD echo, DATA, CRC: 06 done, 04 error with its code
 * (i16 LE), 15 the frame came damaged (send it again), 16 busy (a report prints for print ms).
 * With a password every byte of a connection goes through the stream cipher both ways (CRC-32
 * states seeded with the password, fresh for each connection). chunk: replies are written in
 * pieces of that many bytes, 30 ms apart, as from a serial line behind a network bridge.
 * The register keeps the cashier, the goods programmed, the open check, the cash in the drawer
 * (cash, default 0) and the check counter, and prints every document to the journal. Errors:
 * 1 unknown command, 2 bad data, 3 no cashier, 4 a check is open, 5 no check is open,
 * 6 goods not programmed, 7 not enough cash in the drawer.
 */
package servers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiniFPRegister implements Closeable {
    static final int E_UNKNOWN = 1, E_DATA = 2, E_CASHIER = 3, E_CHECK_OPEN = 4, E_NO_CHECK = 5,
            E_GOODS = 6, E_CASH = 7;
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final String[] CARD_RECORDS = {null, "RRN", "SYSTEM", "BANK", "TERMINAL", "DOC", "PAN", "AUTH"};

    /** What the register printed, oldest first. */
    public final List<String> journal = Collections.synchronizedList(new ArrayList<>());
    /** Every request frame received (plain), as hex. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** Connections accepted so far. */
    public volatile int connections;
    private final ServerSocket server;
    private String pass = "";
    private long printMs, cash;
    private int chunk;

    // the register's state
    private int cashier = -1, shift = 1, checks, checkType = -1;
    private final Map<Integer, String> cashierNames = new HashMap<>();
    private final Map<Integer, Object[]> goods = new HashMap<>(); // code -> {price cents, name}
    private long total, paid, paidCash;

    public static void main(String[] args) throws Exception {
        MiniFPRegister r = start(args[0], Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("miniFP register on " + args[0] + ":" + r.port());
        for (int n = 0; ; Thread.sleep(500)) {
            while (n < r.journal.size()) System.out.println(r.journal.get(n++));
        }
    }

    public static MiniFPRegister start(String host, int port, String... settings) throws IOException {
        return new MiniFPRegister(host, port, settings);
    }

    private MiniFPRegister(String host, int port, String[] settings) throws IOException {
        for (String s : settings) {
            String[] kv = s.split("=", 2);
            switch (kv[0]) {
                case "pass": pass = kv[1]; break;
                case "cash": cash = Long.parseLong(kv[1]); break;
                case "print": printMs = Long.parseLong(kv[1]); break;
                case "chunk": chunk = Integer.parseInt(kv[1]); break;
                default: throw new IllegalArgumentException("unknown setting " + s);
            }
        }
        server = new ServerSocket(port, 5, InetAddress.getByName(host));
        Thread t = new Thread(this::accept, "miniFP-register");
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

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                connections++;
                Thread t = new Thread(() -> serve(s), "miniFP-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: its own cipher states, frames answered one by one. */
    private void serve(Socket socket) {
        Cipher in = new Cipher(pass), out = new Cipher(pass);
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            InputStream is = s.getInputStream();
            OutputStream os = s.getOutputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) >= 0) {
                b = in.decode(b);
                if (frame.size() == 0 && b != 0x1B) continue;
                frame.write(b);
                byte[] f = frame.toByteArray();
                if (f.length >= 3 && f.length == 5 + (f[1] & 0xFF) + ((f[2] & 0xFF) << 8)) {
                    frame.reset();
                    received.add(hex(f));
                    if (printMs > 0 && f[3] == 0x4F && f[4] == 0x43) { // a report: busy while it prints
                        send(os, out, reply(0x16, new byte[]{f[3], f[4]}, new byte[0]));
                        Thread.sleep(printMs);
                    }
                    send(os, out, answer(f));
                }
            }
        } catch (IOException | InterruptedException e) {
            // connection gone
        }
    }

    private void send(OutputStream os, Cipher out, byte[] reply) throws IOException, InterruptedException {
        byte[] bytes = new byte[reply.length];
        for (int i = 0; i < reply.length; i++) bytes[i] = (byte) out.encode(reply[i] & 0xFF);
        int step = chunk > 0 ? chunk : bytes.length;
        for (int i = 0; i < bytes.length; i += step) {
            if (i > 0) Thread.sleep(30);
            os.write(bytes, i, Math.min(step, bytes.length - i));
            os.flush();
        }
    }

    private byte[] answer(byte[] f) {
        byte[] cmd = {f[3], f[4]};
        if (crc(Arrays.copyOf(f, f.length - 2)) != ((f[f.length - 2] & 0xFF) | (f[f.length - 1] & 0xFF) << 8)) {
            return reply(0x15, cmd, new byte[0]);
        }
        ByteBuffer d = ByteBuffer.wrap(f, 5, f.length - 7).slice().order(ByteOrder.LITTLE_ENDIAN);
        Object result;
        try {
            synchronized (this) {
                result = execute(new String(cmd, CP1251), d);
            }
        } catch (RuntimeException e) { // data too short or malformed
            result = E_DATA;
        }
        if (result instanceof Integer) {
            int code = (Integer) result;
            return reply(0x04, cmd, new byte[]{(byte) code, (byte) (code >> 8)});
        }
        return reply(0x06, cmd, (byte[]) result);
    }

    /** Runs one command; an Integer is an error code, a byte[] the reply data. */
    private Object execute(String cmd, ByteBuffer d) {
        byte[] none = new byte[0];
        switch (cmd) {
            case "OB": // cashier login: id, password
                cashier = d.get() & 0xFF;
                d.getInt();
                return none;
            case "00": // write setting: table 3 = cashier names
                if (d.getInt() != 3) return E_DATA;
                cashierNames.put(d.getInt() + 1, text(d, 24));
                return none;
            case "DO":
                journal.add("DRAWER OPENED");
                return none;
            case "O8": { // open check: 0 sale, 1 return
                if (cashier < 0) return E_CASHIER;
                if (checkType >= 0) return E_CHECK_OPEN;
                checkType = d.get();
                total = paid = paidCash = 0;
                journal.add((checkType == 0 ? "SALE" : "RETURN") + " cashier " + cashierNames.getOrDefault(cashier, "" + cashier));
                return none;
            }
            case "30": { // program goods: code, flags, 0, price, 8 bytes, name48, quantity
                int code = d.getInt();
                d.get();
                d.get();
                int price = d.getInt();
                d.getLong();
                goods.put(code, new Object[]{price, text(d, 48)});
                d.getInt();
                return none;
            }
            case "O1": { // sell goods: 0, quantity x1000, code
                if (checkType < 0) return E_NO_CHECK;
                d.get();
                int quantity = d.getInt(), code = d.getInt();
                Object[] g = goods.get(code);
                if (g == null) return E_GOODS;
                if (quantity <= 0) return E_DATA;
                long sum = Math.round((Integer) g[0] * quantity / 1000.0);
                total += sum;
                journal.add(g[1] + " " + quantity / 1000.0 + " x " + money((Integer) g[0]) + " = " + money(sum));
                return none;
            }
            case "E5": { // excise stamp: length, 0, ASCII
                if (checkType < 0) return E_NO_CHECK;
                int len = d.get() & 0xFF;
                d.get();
                journal.add("EXCISE " + text(d, len));
                return none;
            }
            case "O3": { // discount (flag 0x80) or markup, sum
                if (checkType < 0) return E_NO_CHECK;
                boolean discount = (d.get() & 0x80) != 0;
                long sum = sum(d);
                total += discount ? -sum : sum;
                journal.add((discount ? "DISCOUNT " : "MARKUP ") + money(sum));
                return none;
            }
            case "O5": { // text: length, flags, text
                int len = d.get() & 0xFF;
                d.get();
                journal.add(text(d, len));
                return none;
            }
            case "O2": // payment
                return payment(d);
            case "GS": { // status: CHECK_NUM at 12 of the data, LAST_CHECK_NUM at 16
                ByteBuffer s = ByteBuffer.allocate(51).order(ByteOrder.LITTLE_ENDIAN);
                s.put(0, (byte) (checkType >= 0 ? 1 : 0));
                s.putShort(10, (short) shift);
                s.putInt(12, checks);
                s.putInt(16, checks);
                s.putShort(20, (short) goods.size());
                return s.array();
            }
            case "OC": // reports: 0 X, 1 Z, 0A by numbers
                return report(d);
            case "O6": { // cash in (0) / out (0x80)
                if (cashier < 0) return E_CASHIER;
                if (checkType >= 0) return E_CHECK_OPEN;
                boolean out = (d.get() & 0x80) != 0;
                long sum = sum(d);
                if (out && sum > cash) return E_CASH;
                cash += out ? -sum : sum;
                journal.add((out ? "CASH OUT " : "CASH IN ") + money(sum));
                return none;
            }
            case "O4": // cancel the open check
                if (checkType >= 0) journal.add("CANCELLED");
                checkType = -1;
                return none;
            default:
                return E_UNKNOWN;
        }
    }

    private Object payment(ByteBuffer d) {
        if (checkType < 0) return E_NO_CHECK;
        int flags = d.get() & 0xFF;
        boolean records = (flags & 0x40) != 0;
        long sum = records ? sum(d, 5) : sum(d);
        boolean isCash = (flags & 7) == 0;
        if (isCash && checkType == 1 && sum > cash) return E_CASH;
        List<String> lines = new ArrayList<>();
        lines.add((isCash ? "CASH " : "CARD ") + money(sum));
        while (records && d.hasRemaining()) { // card data: tag, length, value
            int tag = d.get(), len = d.get() & 0xFF;
            if (tag < 1 || tag >= CARD_RECORDS.length) return E_DATA;
            lines.add(CARD_RECORDS[tag] + " " + (tag == 1 ? String.valueOf(d.getLong()) : text(d, len)));
        }
        journal.addAll(lines);
        paid += sum;
        if (isCash) paidCash += sum;
        if (paid >= total) { // the check is paid: it closes
            long change = Math.min(paid - total, paidCash);
            cash += checkType == 0 ? paidCash - change : -paidCash;
            checks++;
            if (change > 0) journal.add("CHANGE " + money(change));
            journal.add("CHECK " + checks + " TOTAL " + money(total));
            checkType = -1;
        }
        return new byte[0];
    }

    private Object report(ByteBuffer d) {
        if (cashier < 0) return E_CASHIER;
        if (checkType >= 0) return E_CHECK_OPEN;
        int type = d.get();
        switch (type) {
            case 0:
                journal.add("X REPORT shift " + shift + " checks " + checks + " cash " + money(cash));
                return new byte[0];
            case 1:
                journal.add("Z REPORT shift " + shift + " checks " + checks + " cash " + money(cash));
                shift++;
                return new byte[0];
            case 0x0A:
                journal.add("PERIODIC REPORT " + d.getInt() + "-" + d.getInt());
                return new byte[0];
            default:
                return E_DATA;
        }
    }

    static byte[] reply(int type, byte[] cmd, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(7 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) type).putShort((short) (2 + data.length)).put(cmd).put(data);
        b.putShort((short) crc(Arrays.copyOf(b.array(), 5 + data.length)));
        return b.array();
    }

    /** A sum: the rest of the data (5 or 8 bytes), little-endian. */
    private static long sum(ByteBuffer d) {
        return sum(d, Math.min(8, d.remaining()));
    }

    private static long sum(ByteBuffer d, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) v |= (d.get() & 0xFFL) << (8 * i);
        return v;
    }

    private static String text(ByteBuffer d, int len) {
        byte[] b = new byte[len];
        d.get(b);
        int end = 0;
        while (end < len && b[end] != 0) end++;
        return new String(b, 0, end, CP1251);
    }

    private static String money(long cents) {
        return String.format("%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    static int crc(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc & 0xFFFF;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** One direction of the stream cipher: a CRC-32 state fed with every plain byte. */
    static final class Cipher {
        private final boolean on;
        private int state = -1;

        Cipher(String password) {
            on = !password.isEmpty();
            for (byte b : password.getBytes(CP1251)) state = step(state, b & 0xFF);
        }

        private static int step(int s, int b) {
            s ^= b;
            for (int i = 0; i < 8; i++) s = (s & 1) != 0 ? (s >>> 1) ^ 0xEDB88320 : s >>> 1;
            return s;
        }

        private int mask() {
            return (state ^ state >>> 8 ^ state >>> 16 ^ state >>> 24) & 0xFF;
        }

        int encode(int plain) {
            if (!on) return plain;
            int c = plain ^ mask();
            state = step(state, plain);
            return c;
        }

        int decode(int c) {
            if (!on) return c;
            int plain = c ^ mask();
            state = step(state, plain);
            return plain;
        }
    }
}
