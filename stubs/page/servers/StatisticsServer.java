/*
 * Stands in for the shop's statistics server that the home-screen widgets and their configure
 * screens ask (HTTP GET, the session cookie in the Cookie header):
 *   ?section=db&db=statistics&pr1=<from>&pr2=<to>&warehouse=<shop>&user=<seller>  figures and graphs
 *   ?section=db&db=magic&sql=settings&action=read&id=1                            the currency sign
 *   ?section=db&db=skladselect                                                    the shops
 *   ?section=db&db=users&action=read&...                                          the sellers
 * It answers from the records it holds (a data file, or lines a test adds), one per line:
 *   shop <id> <title>                 seller <id> <name>            stock <shop> <value>
 *   sale <day> <HH:mm> <shop> <seller> <total> <cost> <card part> [<items>]
 *   cash <day> <shop> <seller> in|out|encash <amount>      money put in, paid out, collected
 *   writeoff <day> <shop> <seller> <amount>                products written off
 * (<day>: 0 today, 1 yesterday, ...; empty pr1/pr2, warehouse or user mean no bound). A request
 * whose Cookie header lacks the cookie setting gets {"status":"noauth"}.
 *   java stubs/page/servers/StatisticsServer.java <host> <port> [cookie=sid=demo] [currency=$] [data=FILE]
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StatisticsServer implements AutoCloseable {

    private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    private final HttpServer http;
    private final List<String[]> records = new ArrayList<>();
    /** The query of every request received, in order. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    public String cookie = "sid=demo", currency = "\u20b4";

    private StatisticsServer(HttpServer http) {
        this.http = http;
    }

    /** Starts it on host:port (0: any free port); settings are cookie=, currency=, data=FILE. */
    public static StatisticsServer start(String host, int port, String... settings) throws IOException {
        StatisticsServer server = new StatisticsServer(HttpServer.create(new InetSocketAddress(host, port), 0));
        for (String setting : settings) {
            String key = setting.substring(0, setting.indexOf('=')), value = setting.substring(key.length() + 1);
            if (key.equals("cookie")) server.cookie = value;
            if (key.equals("currency")) server.currency = value;
            if (key.equals("data")) Files.readAllLines(Paths.get(value)).forEach(server::add);
        }
        server.http.createContext("/", server::answer);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String[] settings = java.util.Arrays.copyOfRange(args, 2, args.length);
        StatisticsServer server = start(args[0], Integer.parseInt(args[1]), settings);
        System.out.println("statistics server on http://" + args[0] + ":" + server.port() + "/ (cookie " + server.cookie + ")");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Adds one record line (see the top); blank lines and # comments are skipped. */
    public synchronized void add(String line) {
        line = line.trim();
        if (!line.isEmpty() && !line.startsWith("#")) {
            records.add(line.split("\\s+", line.startsWith("shop ") || line.startsWith("seller ") ? 3 : 0));
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query);
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String sent = exchange.getRequestHeaders().getFirst("Cookie");
        String body;
        int status = 200;
        if (sent == null || !(";" + sent.replace(" ", "") + ";").contains(";" + cookie + ";")) {
            body = "{\"status\":\"noauth\"}";
        } else {
            String db = q.getOrDefault("db", "");
            synchronized (this) {
                try {
                    body = db.equals("statistics") ? statistics(q)
                            : db.equals("magic") && "settings".equals(q.get("sql")) ? "{\"status\":\"ok\",\"products\":[{\"id\":\"1\",\"valutaicon\":" + str(currency) + "}]}"
                            : db.equals("skladselect") ? list("shop", "warehouse", "id", "title")
                            : db.equals("users") ? list("seller", "products", "user_id", "user_name") : null;
                    status = body == null ? 404 : 200;
                } catch (RuntimeException e) {
                    // a record it can't read: a server error, as a real one answers
                    body = null;
                    status = 500;
                }
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String list(String kind, String name, String idKey, String titleKey) {
        StringBuilder sb = new StringBuilder("{\"status\":\"ok\",\"" + name + "\":[");
        for (String[] r : records) {
            if (r[0].equals(kind)) {
                sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"").append(idKey).append("\":").append(str(r[1]))
                        .append(",\"").append(titleKey).append("\":").append(str(r[2])).append('}');
            }
        }
        return sb.append("]}").toString();
    }

    private String statistics(Map<String, String> q) {
        String from = q.getOrDefault("pr1", ""), to = q.getOrDefault("pr2", "");
        String shop = q.getOrDefault("warehouse", ""), seller = q.getOrDefault("user", "");
        double summ = 0, visa = 0, in = 0, out = 0, encash = 0, writeoff = 0, stock = 0;
        int checks = 0;
        double[][] hours = new double[24][3], days = new double[7][2];
        double[] items = new double[24], counts = new double[24];
        for (String[] r : records) {
            if (r[0].equals("stock")) {
                if (shop.isEmpty() || shop.equals(r[1])) stock += Double.parseDouble(r[2]);
                continue;
            }
            if (r[0].equals("shop") || r[0].equals("seller")) continue;
            LocalDate date = LocalDate.now().minusDays(Integer.parseInt(r[1]));
            int at = r[0].equals("sale") ? 3 : 2;
            if ((!from.isEmpty() && date.isBefore(LocalDate.parse(from))) || (!to.isEmpty() && date.isAfter(LocalDate.parse(to)))
                    || (!shop.isEmpty() && !shop.equals(r[at])) || (!seller.isEmpty() && !seller.equals(r[at + 1]))) {
                continue;
            }
            if (r[0].equals("sale")) {
                double total = Double.parseDouble(r[5]), cost = Double.parseDouble(r[6]), card = Double.parseDouble(r[7]);
                int hour = LocalTime.parse(r[2]).getHour(), day = LocalDateTime.of(date, LocalTime.parse(r[2])).getDayOfWeek().getValue() - 1;
                checks++;
                summ += total;
                visa += card;
                counts[hour]++;
                items[hour] += r.length > 8 ? Double.parseDouble(r[8]) : 1;
                hours[hour][0] += cost;
                hours[hour][1] += total;
                days[day][0] += cost;
                days[day][1] += total;
            } else if (r[0].equals("cash")) {
                double amount = Double.parseDouble(r[5]);
                if (r[4].equals("in")) in += amount;
                if (r[4].equals("out")) out += amount;
                if (r[4].equals("encash")) encash += amount;
            } else if (r[0].equals("writeoff")) {
                writeoff += Double.parseDouble(r[4]);
            }
        }
        StringBuilder sb = new StringBuilder("{\"status\":\"ok\"");
        sb.append(",\"prihod_cash\":").append(str(String.format(Locale.ROOT, "%.2f", in)))
                .append(",\"check\":").append(checks).append(",\"average\":").append(num(checks == 0 ? 0 : summ / checks))
                .append(",\"kassa_cash\":").append(num(summ - visa + in - out - encash)).append(",\"rashod_cash\":").append(num(out))
                .append(",\"rashod_ing\":").append(num(writeoff)).append(",\"incasation_cash\":").append(num(encash))
                .append(",\"summ\":").append(num(summ)).append(",\"visa\":").append(num(visa)).append(",\"skladsumm\":").append(num(stock));
        sb.append(",\"time\":{");
        for (int h = 0; h < 24; h++) {
            sb.append(h == 0 ? "" : ",").append(String.format(Locale.ROOT, "\"%02d\":{\"kolvo\":%s,\"count\":%s,", h, num(items[h]), num(counts[h])))
                    .append(money(hours[h][0], hours[h][1])).append('}');
        }
        sb.append("},\"week\":{");
        for (int d = 0; d < 7; d++) {
            sb.append(d == 0 ? "" : ",").append('"').append(DAYS[d]).append("\":{").append(money(days[d][0], days[d][1])).append('}');
        }
        return sb.append("}}").toString();
    }

    /** cenain is the cost, cenaout what was taken, zazor the margin between them. */
    private static String money(double cost, double total) {
        return "\"cenain\":" + num(cost) + ",\"zazor\":" + num(total - cost) + ",\"cenaout\":" + num(total);
    }

    private static String num(double value) {
        return String.valueOf(Math.round(value * 100) / 100.0);
    }

    private static String str(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
