// STAND-IN for the SDK's server (named in the README); not part of the SDK.
package com.sylatia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Base64;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the SDK's server, used by the tests and the example: a small HTTP server on
 * 127.0.0.1 that answers from stubs/server-data.json. It serves the app status and game images by
 * package id and SDK key, the app icons, prices by product and country, issues credentials, and
 * records the events signed with credentials it issued (403 otherwise).
 */
public class SdkServerStandIn {
    private final JsonObject data;
    private final HttpServer server;
    /** access key id -> {secret key, session token} */
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    /** The bodies of the events received, in order. */
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();

    public SdkServerStandIn() throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get("stubs/server-data.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int credentialsIssued() {
        return credentials.size();
    }

    public void stop() {
        server.stop(0);
    }

    /** The first value of that name anywhere in the JSON, or null. */
    public static String find(JsonElement json, String name) {
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                String found = entry.getKey().equals(name) ? entry.getValue().getAsString() : find(entry.getValue(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JsonObject app = path.length == 5 && path[1].equals("apps") ? app(path[2], path[3]) : null;
        if (path.length == 2 && path[1].equals("sdk-credentials")) {
            reply(exchange, 200, issueCredentials());
        } else if (path.length == 2 && path[1].equals("events") && exchange.getRequestMethod().equals("POST")) {
            receiveEvent(exchange);
        } else if (path.length == 2 && path[1].equals("benefits")) {
            reply(exchange, 200, data.get("benefits"));
        } else if (path.length == 2 && path[1].equals("price")) {
            JsonObject price = price(query);
            reply(exchange, price == null ? 404 : 200, price);
        } else if (app != null && path[4].equals("status")) {
            reply(exchange, 200, app.get("status"));
        } else if (app != null && path[4].equals("benefits")) {
            JsonArray images = new JsonArray();
            for (JsonElement url : app.getAsJsonArray("images")) {
                JsonObject image = new JsonObject();
                image.add("img", url);
                images.add(image);
            }
            reply(exchange, 200, images);
        } else {
            reply(exchange, 404, null);
        }
    }

    private JsonObject app(String packageId, String sdkKey) {
        JsonObject app = data.getAsJsonObject("apps").getAsJsonObject(packageId);
        return app != null && app.get("sdkKey").getAsString().equals(sdkKey) ? app : null;
    }

    private JsonObject issueCredentials() {
        String accessKeyId = UUID.randomUUID().toString();
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        String secretKey = Base64.getEncoder().encodeToString(secret);
        String sessionToken = UUID.randomUUID().toString();
        credentials.put(accessKeyId, new String[] {secretKey, sessionToken});
        JsonObject answer = new JsonObject();
        answer.addProperty("id", UUID.randomUUID().toString());
        answer.addProperty("access_key_id", accessKeyId);
        answer.addProperty("secret_key", secretKey);
        answer.addProperty("session_token", sessionToken);
        return answer;
    }

    /** That product's price for that country, formatted for the language; null when unknown. */
    private JsonObject price(Map<String, String> query) {
        JsonObject product = data.getAsJsonObject("prices").getAsJsonObject(query.getOrDefault("iap_pid", ""));
        String country = query.getOrDefault("country_sim", "").toUpperCase(Locale.ROOT);
        if (product == null || !product.has(country)) {
            return null;
        }
        JsonArray amount = product.getAsJsonArray(country);
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale(query.getOrDefault("lang", "en"), country));
        format.setCurrency(Currency.getInstance(amount.get(1).getAsString()));
        JsonObject answer = new JsonObject();
        answer.addProperty("price", format.format(new BigDecimal(amount.get(0).getAsString())));
        return answer;
    }

    private void receiveEvent(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] issued = credentials.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Access-Key-Id")));
        if (issued == null || !issued[1].equals(exchange.getRequestHeaders().getFirst("X-Session-Token"))
                || !hmac(issued[0], "/events\n" + body).equals(exchange.getRequestHeaders().getFirst("X-Signature"))) {
            reply(exchange, 403, null);
            return;
        }
        JsonObject event = JsonParser.parseString(body).getAsJsonObject();
        events.add(event);
        System.out.println("stand-in server: event " + find(event, "eventName") + " (" + find(event, "eventType") + ")");
        reply(exchange, 200, new JsonObject());
    }

    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, JsonElement json) throws IOException {
        byte[] body = (json == null ? "{}" : new Gson().toJson(json)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
