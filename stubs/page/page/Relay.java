/*
 * Host action ["@relay", "message"]: two other devices on the shop's LAN (servers.WsClient) connect
 * to the WebSocket relay the app last announced to the page (app.main.local_ws.setip), the first
 * sends the message, and what the second receives is printed.
 */
package page;

import com.google.gson.JsonArray;

import java.net.URI;
import java.util.List;

import servers.WsClient;

public class Relay {

    public static void run(Page page, JsonArray args) throws Exception {
        List<String> scripts = page.scripts();
        String announced = null;
        for (String script : scripts) {
            if (script.startsWith("app.main.local_ws.setip(")) {
                announced = script.replaceAll(".*\\(\"(.*)\"\\)", "$1");
            }
        }
        URI relay = URI.create(announced);
        try (WsClient a = WsClient.connect(relay.getHost(), relay.getPort());
             WsClient b = WsClient.connect(relay.getHost(), relay.getPort())) {
            Thread.sleep(200); // both are in the relay's sessions
            a.send(args.get(0).getAsString());
            page.print("relayed to the other device: " + b.next(3000));
        }
    }
}
