package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the servers the app talks to, none of which can be had here, on one loopback port
 * (sdk_config.json names it; the JVM's http.proxyHost/http.proxyPort send the pingback and game-info hosts that the
 * code fixes here too):
 * <ul>
 * <li>plugin update server: /update answers the version check, /plugin/NAME serves the archive (its md5 computed
 * from the file), /redirect/NAME answers 302 to it. The newest archive is the highest game_plugin-VERSIONCODE.apk in
 * the folder it is given;</li>
 * <li>game-info and pingback server: /ver2/production/game.info answers the game's info, /v5/yx/... keeps each
 * pingback's fields;</li>
 * <li>the game's order server: /order/{request,check,restore,confirm,clear}, orders in memory. Only {@link #markPaid}
 * (a test's own call, as the channel's payment notice would) marks one paid.</li>
 * </ul>
 */
public class StandInServers {

    public static final int PORT = 18765;

    private static StandInServers running;

    private final HttpServer server;
    /** The folder of plugin archives the update server offers. */
    public volatile File pluginDir;
    public final List<Map<String, String>> pingbacks = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();
    private final AtomicInteger nextOrder = new AtomicInteger(1);

    /** What the update check reports: force_update, the SDK version, and whether the md5 it gives is wrong or downloads fail. */
    public volatile String forceUpdate = "0";
    /** The channel SDK version the archives on this server are built for. */
    public volatile String mobileSdkVersion = "6.5.0";
    public volatile boolean wrongMd5;
    public volatile boolean downloadsFail;

    /** Starts the servers once per JVM; the update server offers the archives that the build puts in its folder. */
    public static synchronized StandInServers start() throws IOException {
        if (running == null) {
            running = new StandInServers();
            running.pluginDir = new File(System.getProperty("update.server.dir", "target/update-server"));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(PORT));
        }
        return running;
    }

    private StandInServers() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/update", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                checkUpdate(exchange, query(exchange));
            }
        });
        server.createContext("/plugin/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(pluginDir, name(exchange));
                if (downloadsFail || !file.isFile()) {
                    send(exchange, 404, "not found");
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            }
        });
        server.createContext("/redirect/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Location", base() + "/plugin/" + name(exchange));
                send(exchange, 302, "");
            }
        });
        server.createContext("/ver2/production/game.info", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String id = query(exchange).get("id");
                send(exchange, 200, "{\"ret\":\"200\",\"data\":{\"game_name\":\"game " + id + "\",\"qipu_id\":\"" + id
                        + "01\",\"op_group\":\"3\",\"op_mode\":\"1\"}}");
            }
        });
        server.createContext("/v5/yx/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                pingbacks.add(query(exchange));
                send(exchange, 200, "ok");
            }
        });
        server.createContext("/order/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, order(name(exchange), query(exchange)));
            }
        });
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + PORT;
    }

    /** The channel's payment notice for an order: marks it paid. */
    public void markPaid(String orderId) {
        orders.get(orderId).put("paid", true);
    }

    public Map<String, Object> order(String orderId) {
        return orders.get(orderId);
    }

    private void checkUpdate(HttpExchange exchange, Map<String, String> query) throws IOException {
        int local = Integer.parseInt(query.getOrDefault("version_code", "0"));
        File newest = null;
        int newestCode = local;
        File[] files = pluginDir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.matches("game_plugin-\\d+\\.apk")) {
                int code = Integer.parseInt(name.replaceAll("\\D", ""));
                if (code > newestCode) {
                    newest = file;
                    newestCode = code;
                }
            }
        }
        if (newest == null) {
            send(exchange, 200, "{\"status\":0}");
            return;
        }
        String md5 = wrongMd5 ? "00000000000000000000000000000000" : md5(newest);
        send(exchange, 200, "{\"status\":1,\"data\":{\"download_url\":\"" + base() + "/plugin/" + newest.getName()
                + "\",\"md5\":\"" + md5 + "\",\"mobile_sdk_version\":\"" + mobileSdkVersion
                + "\",\"sdk_version\":\"" + newestCode + "\",\"force_update\":\"" + forceUpdate + "\"}}");
    }

    private String order(String action, Map<String, String> query) {
        String account = query.get("third_account");
        Map<String, Object> order = query.containsKey("order_id") ? orders.get(query.get("order_id")) : null;
        switch (action) {
            case "request":
                String orderId = "order" + nextOrder.getAndIncrement();
                Map<String, Object> created = new LinkedHashMap<String, Object>(query);
                created.put("order_id", orderId);
                created.put("paid", false);
                created.put("confirmed", false);
                orders.put(orderId, created);
                return "{\"order_id\":\"" + orderId + "\"}";
            case "check":
                return order == null ? "{}" : json(order);
            case "restore":
                StringBuilder list = new StringBuilder();
                for (Map<String, Object> o : orders.values()) {
                    if (Boolean.TRUE.equals(o.get("paid")) && !Boolean.TRUE.equals(o.get("confirmed"))
                            && (o == order || (account != null && account.equals(o.get("third_account"))))) {
                        list.append(list.length() == 0 ? "" : ",").append(json(o));
                    }
                }
                return "{\"orders\":[" + list + "]}";
            case "confirm":
                if (order != null) {
                    order.put("confirmed", true);
                }
                return "{\"ok\":" + (order != null) + "}";
            case "clear":
                int cleared = 0;
                for (Map<String, Object> o : orders.values()) {
                    if (!Boolean.TRUE.equals(o.get("paid")) && account != null && account.equals(o.get("third_account"))) {
                        orders.remove(String.valueOf(o.get("order_id")));
                        cleared++;
                    }
                }
                return "{\"cleared\":" + cleared + "}";
            default:
                return "{}";
        }
    }

    private static String json(Map<String, Object> map) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            json.append(json.length() == 1 ? "" : ",").append('"').append(entry.getKey()).append("\":")
                    .append(value instanceof Boolean ? value : "\"" + String.valueOf(value).replace("\"", "\\\"") + "\"");
        }
        return json.append('}').toString();
    }

    private static String name(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
