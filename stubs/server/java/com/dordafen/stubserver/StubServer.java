// Stand-in for the app's HTTPS servers (transit-maps, subway-maps, flights, scheme-tiles, guides-media,
// media, vendor-site .example), not part of the app: serves only what the data files in stub.data hold.
//   GET /grabm/metro/1/0/a<version>/<metroId>[?f]  metro.json, deflated (404 unless metroId is stub.metro)
//   GET /uploads/metro/offline/<city>.map          the file <city>.map from the data dir, else 404
//   GET /fs/x/<airport>/<0|1>?p=<page>[&n]&ln=<l>  departures (0) or arrivals (1) from flights.json, deflated:
//                                                  pages 0 to p, or with n only the page after them
//   GET any *.png, *.jpg, *.jpeg, *.webp            a solid-colour PNG, ?w=&h= or 256 x 256
// Anything else is 404. Settings (system properties): stub.port (443), stub.keystore
// (target/stubs/server.p12, PKCS12, password "changeit"), stub.data (stubs/server/data), stub.metro (velykoslav).
package com.dordafen.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final int PAGE_SIZE = 12;
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    /**
     * The running server is kept in the system properties: every Robolectric sandbox (one per
     * graphics mode, SDK, ...) loads its own copy of this class, and all of them share one server.
     */
    static final String SERVER = "stub.server";

    public static synchronized int start() throws Exception {
        HttpsServer server = (HttpsServer) System.getProperties().get(SERVER);
        if (server == null) {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stubs/server.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 443)), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::handle);
            s.start();
            server = s;
            System.getProperties().put(SERVER, s);
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        HttpsServer server = (HttpsServer) System.getProperties().remove(SERVER);
        if (server != null) {
            server.stop(0);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("stub server on 127.0.0.1:" + start());
        Thread.currentThread().join();
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            File data = new File(System.getProperty("stub.data", "stubs/server/data"));
            String[] parts = path.split("/");
            byte[] body = null;

            if (path.matches("/grabm/metro/1/0/a\\d+/[^/]+")) {
                if (parts[6].equals(System.getProperty("stub.metro", "velykoslav"))) {
                    body = deflate(ascii(read(new File(data, "metro.json"))));
                }
            } else if (path.matches("/uploads/metro/offline/[\\w-]+\\.map")) {
                File map = new File(data, parts[4]);
                if (map.isFile()) body = Files.readAllBytes(map.toPath());
            } else if (path.matches("/fs/x/[^/]+/[01]")) {
                String flights = read(new File(data, "flights.json"));
                if (parts[3].equals(field(flights, "airport"))) {
                    int page = query.containsKey("p") ? Integer.parseInt(query.get("p")) : 0;
                    body = deflate(flightPage(flights, parts[4].equals("1"), page, query.containsKey("n"), query.getOrDefault("ln", "")));
                }
            } else if (path.matches(".*\\.(png|jpg|jpeg|webp)")) {
                int w = query.containsKey("w") ? Integer.parseInt(query.get("w")) : 256;
                int h = query.containsKey("h") ? Integer.parseInt(query.get("h")) : 256;
                body = placeholder(Math.min(w, 2048), Math.min(h, 2048), path.hashCode());
            }

            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.matches(".*\\.(png|jpg|jpeg|webp)") ? "image/png" : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * {"x": [...]} rows: time (epoch seconds, today in the file's "tz"), flight, city ("city_" + ln
     * when the row has it, else "city") and status; those of pages 0 to page (a reload of what the
     * board shows), or with next only those of page + 1 (appended).
     */
    static String flightPage(String flights, boolean arrivals, int page, boolean next, String ln) {
        ZoneId zone = ZoneId.of(field(flights, "tz"));
        int start = flights.indexOf("\"" + (arrivals ? "arrivals" : "departures") + "\"");
        Matcher row = Pattern.compile("\\{[^{}]*\\}").matcher(flights.substring(start, flights.indexOf(']', start)));
        StringBuilder out = new StringBuilder("{\"x\":[");
        for (int i = 0; row.find(); i++) {
            if (i < (next ? page + 1 : 0) * PAGE_SIZE || i >= (page + (next ? 2 : 1)) * PAGE_SIZE) continue;
            Map<String, String> f = new HashMap<>();
            Matcher m = FIELD.matcher(row.group());
            while (m.find()) f.put(m.group(1), m.group(2));
            long time = LocalDate.now(zone).atTime(LocalTime.parse(f.get("time"))).atZone(zone).toEpochSecond();
            if (out.charAt(out.length() - 1) == '}') out.append(',');
            out.append("{\"time\":").append(time)
                    .append(",\"flight\":\"").append(f.get("flight"))
                    .append("\",\"city\":\"").append(f.getOrDefault("city_" + ln, f.get("city")))
                    .append("\",\"status\":\"").append(f.get("status")).append("\"}");
        }
        return ascii(out.append("]}").toString());
    }

    static String field(String json, String name) {
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            if (m.group(1).equals(name)) return m.group(2);
        }
        return null;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Non-ASCII characters as \\uXXXX escapes, so the client's chunked byte decoding cannot split one. */
    static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 128) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    static byte[] deflate(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static byte[] placeholder(int w, int h, int seed) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // a light colour that differs from path to path
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0xA0A0A0 | (seed & 0x5F5F5F));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
