/*
 * Stand-in for the bank's mini-POS REST server that the ua.tallerex mini-POS library talks to
 * (POST bind, transaction, reverse; form fields; JSON answers). Every call needs the merchant's
 * token as the cookie "token" (else 401). It answers from what it receives:
 * - bind(sn): binds any pinpad serial number given -> {"result":"ok"}.
 * - transaction(sn, amount_encrypted, ...): the pinpad must be bound; the amount is read from the
 *   EMV amount tag 9F02 the pinpad sent; 1 cent up to the limit is approved with an id and an HTML
 *   receipt, anything else is refused ("result":"error" with a user_message).
 * - reverse(sn, id): reverses an approved, not yet reversed transaction of that pinpad, else
 *   refuses.
 * The library's base URL points here with -Dminipos.base_url=http://<host>:<port>/
 *   java stubs/page/servers/MiniPosBank.java <host> <port> [limit in cents]
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiniPosBank implements Closeable {
    private final HttpServer server;
    private final long limit;
    private final Set<String> bound = new HashSet<>();
    /** Approved transactions: id -> "sn amount", dropped when reversed. */
    private final Map<String, String> approved = new HashMap<>();
    private int lastId = 7000;

    public static MiniPosBank start(String host, int port) throws IOException {
        return new MiniPosBank(host, port, 1_000_000);
    }

    MiniPosBank(String host, int port, long limit) throws IOException {
        this.limit = limit;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the library. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String sn = form.getOrDefault("sn", "");
        String path = x.getRequestURI().getPath();
        if (cookie == null || !cookie.matches("(.*; )?token=[^;]+.*")) {
            answer(x, 401, refuse("Unauthorized"));
        } else if (path.endsWith("/bind")) {
            if (sn.isEmpty()) {
                answer(x, 200, refuse("Unknown pinpad"));
            } else {
                bound.add(sn);
                answer(x, 200, "{\"result\":\"ok\"}");
            }
        } else if (path.endsWith("/transaction")) {
            Matcher amount = Pattern.compile("9F0206(\\d{12})").matcher(form.getOrDefault("amount_encrypted", ""));
            long cents = amount.find() ? Long.parseLong(amount.group(1)) : 0;
            if (!bound.contains(sn)) {
                answer(x, 200, refuse("Pinpad is not bound"));
            } else if (cents < 1 || cents > limit) {
                answer(x, 200, refuse("Declined: amount not allowed"));
            } else {
                String id = String.valueOf(++lastId);
                approved.put(id, sn + " " + cents);
                String receipt = "<html><body><p>Payment " + cents / 100 + "." + String.format("%02d", cents % 100)
                        + " UAH</p><p>Pinpad " + sn + "</p><p>Transaction " + id + "</p></body></html>";
                answer(x, 200, "{\"result\":\"ok\",\"id\":\"" + id + "\",\"receipt\":\"" + receipt + "\"}");
            }
        } else if (path.endsWith("/reverse")) {
            String id = form.getOrDefault("id", "");
            String payment = approved.get(id);
            if (payment == null || !payment.startsWith(sn + " ")) {
                answer(x, 200, refuse("Transaction not found"));
            } else {
                approved.remove(id);
                answer(x, 200, "{\"result\":\"ok\",\"id\":\"" + id + "\"}");
            }
        } else {
            answer(x, 404, refuse("Not found"));
        }
    }

    private static String refuse(String message) {
        return "{\"result\":\"error\",\"user_message\":\"" + message + "\"}";
    }

    private static void answer(HttpExchange x, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        long limit = args.length > 2 ? Long.parseLong(args[2]) : 1_000_000;
        MiniPosBank bank = new MiniPosBank(args[0], Integer.parseInt(args[1]), limit);
        System.out.println("mini-POS bank stand-in at " + bank.url() + ", limit " + limit + " cents");
    }
}
