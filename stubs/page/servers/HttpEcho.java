/*
 * Stands in for the HTTP servers the page has the app call (httpsender, httpsender2, and files that
 * action_send downloads): it answers every request with what it received, its method and path,
 * its headers and its body, with the status asked for by a "status=NNN" query (200 otherwise).
 * Each request is printed and kept in received().
 *   java stubs/page/servers/HttpEcho.java <host> <port>
 */
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpEcho implements AutoCloseable {

    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();

    private HttpEcho(String host, int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
            for (Map.Entry<String, List<String>> h : new TreeMap<>(exchange.getRequestHeaders()).entrySet()) {
                echo.append(h.getKey()).append(": ").append(String.join(", ", h.getValue())).append('\n');
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            echo.append('\n').append(body.toString(StandardCharsets.UTF_8));
            received.add(echo.toString());
            System.out.println("http-echo: " + echo);
            Matcher status = Pattern.compile("status=(\\d{3})").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            byte[] answer = echo.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status.find() ? Integer.parseInt(status.group(1)) : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    /** Starts the server; port 0 takes any free port (see port()). */
    public static HttpEcho start(String host, int port) throws Exception {
        return new HttpEcho(host, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every request so far, as echoed. */
    public List<String> received() {
        return received;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        HttpEcho echo = start(args[0], Integer.parseInt(args[1]));
        System.out.println("http-echo on " + args[0] + ":" + echo.port());
    }
}
