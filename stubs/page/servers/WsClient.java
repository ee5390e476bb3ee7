/*
 * Stands in for the other devices on the shop's LAN that talk to each other through the app's
 * WebSocket relay (SkySocketService, announced to the page as app.main.local_ws.setip): a plain
 * WebSocket client that prints and keeps every text message it gets, and sends a line when given one.
 *   java stubs/page/servers/WsClient.java <host> <port> [message]
 * (without a message it sends each line typed on stdin)
 */
package servers;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WsClient implements AutoCloseable {

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** Completes with the close code when the relay closes the connection. */
    public final CompletableFuture<Integer> closed = new CompletableFuture<>();
    private WebSocket socket;

    private WsClient(String host, int port) throws Exception {
        for (int attempt = 1; ; attempt++) { // the relay may still be opening its port
            try {
                socket = open(host, port);
                return;
            } catch (Exception e) {
                if (attempt == 10) throw e;
                Thread.sleep(100);
            }
        }
    }

    private WebSocket open(String host, int port) throws Exception {
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://" + host + ":" + port), new WebSocket.Listener() {
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            System.out.println("ws-client " + port + " got: " + text);
                            received.add(text.toString());
                            text.setLength(0);
                        }
                        ws.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
                        closed.complete(code);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
    }

    /** Connects to the relay at host:port. */
    public static WsClient connect(String host, int port) throws Exception {
        return new WsClient(host, port);
    }

    public void send(String message) throws Exception {
        socket.sendText(message, true).get(5, TimeUnit.SECONDS);
    }

    /** The next message received, or null when none came within the time. */
    public String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        socket.abort();
    }

    public static void main(String[] args) throws Exception {
        WsClient client = connect(args[0], Integer.parseInt(args[1]));
        if (args.length > 2) {
            client.send(args[2]);
        }
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            client.send(in.nextLine());
        }
        client.close();
    }
}
