/*
 * Runs a WebSocket server that relays messages between local clients. Each opened connection joins
 * a shared set, and each text message received is sent to every other member of that set.
 * Connections leave the set on close or on error. The set is static, so every server instance in
 * the process shares it.
 */
package pro.renbevia.module.skysocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import me.drakeet.support.toast.ToastCompat;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkySocketServer extends WebSocketServer {

    private Context context;
    Logger log = LoggerFactory.getLogger(SkySocketServer.class);

    private static HashMap<String, String> users = new HashMap<>();
    /**
     * CopyOnWriteArraySet lets onMessage iterate over a snapshot while connections are added or
     * removed on other library threads, without ConcurrentModificationException.
     */
    private static final Set<WebSocket> sessions = new CopyOnWriteArraySet<>();

    public SkySocketServer(Context context, InetSocketAddress localAddr) {
        super(localAddr);
        this.context = context;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {

        log.debug(conn.toString());
        sessions.add(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {

        log.debug(reason);
        sessions.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {

        log.debug(message);
        // relay the message to every other connected client
        for (WebSocket session : sessions) {

            log.debug("onMessage() "+message);
            log.debug("onMessage() "+conn.getRemoteSocketAddress().toString()+" "+session.getRemoteSocketAddress().toString());
            // The sender is recognised by comparing remote address strings, which include the
            // port. Another client on the same host therefore still receives the message, because
            // its port differs.
            if (!conn.getRemoteSocketAddress().toString().equals(session.getRemoteSocketAddress().toString())) {
                session.send(message);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {

        log.debug(ex.toString());
        // An errored connection is dropped here too, so later broadcasts do not try to send to it.
        sessions.remove(conn);
    }

    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastCompat.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
