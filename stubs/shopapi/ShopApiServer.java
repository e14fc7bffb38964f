/*
 * Stand-in for the shop's HTTP API (the real server can't be had here): a small working
 * replacement, JDK only. It answers the four calls that the app makes from the sellers and
 * products in its seed file (data.txt beside it), and keeps the links posted to it while it runs.
 * Start it from the project's root: java stubs/shopapi/ShopApiServer.java
 * It listens on localhost:8089, where the app's api_url points.
 */
package shopapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopApiServer {

    public static final int PORT = 8089;

    /** Personal code -> seller's name. */
    final Map<String, String> sellers = new LinkedHashMap<>();
    /** Barcode -> {PRICE_ID, COD_MARFA, DEN_MARFA}. */
    final Map<String, String[]> products = new LinkedHashMap<>();
    /** PRICE_ID of a main product -> PRICE_ID of each linked product -> CONTACTID of who linked it. */
    public final Map<String, Map<String, String>> links = new LinkedHashMap<>();
    HttpServer server;

    public static void main(String[] args) throws IOException {
        new ShopApiServer().start(PORT, "stubs/shopapi/data.txt");
    }

    public void start(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (f[0].equals("seller")) {
                sellers.put(f[1], f[2]);
            } else if (f[0].equals("product")) {
                products.put(f[1], new String[] {f[2], f[3], f[4]});
            } else if (f[0].equals("link")) {
                link(f[1], f[2], "");
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void link(String mainId, String linkedId, String contactId) {
        links.computeIfAbsent(mainId, k -> new LinkedHashMap<>()).put(linkedId, contactId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
        List<String> rows = new ArrayList<>();
        int status = 200;

        if (path.equals("/vinzator-return")) {
            String name = sellers.get(first(params, "contactid"));
            if (name != null) {
                rows.add("{\"NUME_VINZATOR\":" + quote(name) + "}");
            }
        } else if (path.equals("/vinzare")) {
            String[] product = products.get(first(params, "barcode"));
            if (product != null) {
                rows.add(json("PRICE_ID", product));
            }
        } else if (path.equals("/marfa-conexa") && exchange.getRequestMethod().equals("POST")) {
            Map<String, List<String>> form = parse(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String linkedId : form.getOrDefault("marfa_conexa[]", new ArrayList<>())) {
                link(first(form, "TOV_ID"), linkedId, first(form, "CONTACTID"));
            }
        } else if (path.equals("/marfa-conexa")) {
            for (String linkedId : links.getOrDefault(first(params, "productid"), new LinkedHashMap<>()).keySet()) {
                String[] product = byPriceId(linkedId);
                if (product != null) {
                    rows.add(json("TOV_ID_CONEX", product));
                }
            }
        } else {
            status = 404;
        }

        byte[] body = ("[" + String.join(",", rows) + "]").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String json(String idKey, String[] product) {
        return "{\"" + idKey + "\":" + product[0] + ",\"COD_MARFA\":" + quote(product[1])
                + ",\"DEN_MARFA\":" + quote(product[2]) + "}";
    }

    private String[] byPriceId(String priceId) {
        for (String[] product : products.values()) {
            if (product[0].equals(priceId)) {
                return product;
            }
        }
        return null;
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
