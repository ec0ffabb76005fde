/*
 * Stand-in for the vendor's API server, which can't be had here. It is not the real server: it
 * serves the SDK's two requests from memory with the JDK alone, for running the SDK on this
 * machine and for its tests.
 *
 *   java stubs/ApiServer.java <port>
 *
 * POST /ganondorf/m/<unique id>/<api version>/di/check  is this device known?
 * POST /ganondorf/m/<unique id>/<api version>/di        the device profile, gzipped and base64
 *
 * The body is the query string the SDK sends; its sign is checked the way the SDK's ParamSigner
 * makes it, with the app's unique id from the path as the secret. Replies are JSON with code,
 * unique_id and desc. One line is printed per request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class ApiServer {

    private static final Pattern PATH = Pattern.compile("/ganondorf/m/([^/]*)/\\d+/di(/check)?");
    private static final Pattern ANDROID_ID = Pattern.compile("\"android_id\":\"([^\"]*)\"");

    /** unique id of each (app, device) pair, keyed "app unique id/android id" */
    private static final Map<String, String> DEVICES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("listening on " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher matcher = PATH.matcher(path);
        if (!"POST".equals(exchange.getRequestMethod()) || !matcher.matches()) {
            log(exchange.getRequestMethod() + " " + path + " -> 404");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String app = matcher.group(1);
        boolean check = matcher.group(2) != null;
        Map<String, String> params = parseBody(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

        String reply;
        if (app.isEmpty()) {
            reply = reply(1, null, "empty unique id");
        } else if (!sign(params, app).equals(params.get("sign"))) {
            reply = reply(2, null, "bad signature");
        } else if (check) {
            String uniqueId = DEVICES.get(app + "/" + params.get("android_id"));
            reply = reply(0, uniqueId, uniqueId == null ? "unknown device" : "known device");
        } else {
            String profile = decode(params.get("data"));
            Matcher androidId = profile == null ? null : ANDROID_ID.matcher(profile);
            if (androidId == null || !androidId.find()) {
                reply = reply(3, null, "no device profile");
            } else {
                String uniqueId = DEVICES.computeIfAbsent(app + "/" + androidId.group(1), key -> UUID.randomUUID().toString());
                reply = reply(0, uniqueId, "registered");
                log("profile " + app + " " + profile);
            }
        }
        log("POST " + path + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** name=value pairs joined by '&', values as sent (the SDK does not escape them) */
    private static Map<String, String> parseBody(String body) {
        Map<String, String> params = new TreeMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) params.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return params;
    }

    /**
     * md5(md5(sorted name=urlencoded value pairs, empty values left out) + "&" + secret), the
     * sign parameter itself left out
     */
    private static String sign(Map<String, String> params, String secret) {
        StringBuilder unsigned = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getKey().equals("sign") || entry.getValue().isEmpty()) continue;
            String encoded = URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8);
            if (entry.getValue().indexOf(' ') != -1) encoded = encoded.replace("+", "%20");
            if (unsigned.length() > 0) unsigned.append('&');
            unsigned.append(entry.getKey()).append('=').append(encoded);
        }
        return md5(md5(unsigned.toString()) + "&" + secret);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** base64, then gunzip; null when data is missing or not that */
    private static String decode(String data) {
        if (data == null) return null;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String reply(int code, String uniqueId, String desc) {
        return "{\"code\":" + code + (uniqueId == null ? "" : ",\"unique_id\":\"" + uniqueId + "\"")
                + ",\"desc\":\"" + desc + "\"}";
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
