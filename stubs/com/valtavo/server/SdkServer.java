/*
 * Stand-in for the SDK's server, not the real one: sign-in, identity status, role reports, the app
 * config, the forum and user centre pages, and billing, on 127.0.0.1 at a free port, kept in memory.
 * Billing answers unpaid: nothing here marks an order paid.
 */
package com.valtavo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SdkServer {
    /** Orders by id: the make_order parameters (openid, amount, callback, role). */
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    /** The last role reported, by openid and endpoint path, e.g. "10001 user/create_role". */
    public final Map<String, Map<String, String>> roles = new ConcurrentHashMap<>();
    /** Username to password and openid, and openid to username. */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private HttpServer http;

    /** Starts the server and gives its base URL, the stand-in for SERVER_URL. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/v1/", this::handle);
        http.start();
        return base();
    }

    public void stop() {
        http.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String body;
        try {
            body = answer(exchange.getRequestURI().getPath().substring("/v1/".length()), params);
        } catch (Exception e) {
            body = fail(e.toString());
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private String answer(String path, Map<String, String> params) throws Exception {
        String openid = params.get("openid");
        switch (path) {
            case "app/config":
                return ok(Map.of("forum_url", base() + "forum"));
            case "forum":
                return "<h1>Forum</h1>";
            case "user/login":
                return login(params.get("username"), params.get("password"));
            case "user/identity_status":
                // Nothing binds an identity: an unverified account may play one hour.
                return names.get(openid) == null ? fail("unknown openid")
                        : ok(Map.of("status", 0, "fcm_status", 1, "time", 3600, "hour", 1));
            case "user/create_role":
            case "user/role_login":
            case "user/role_upgrade":
                roles.put(openid + " " + path, params);
                return ok(Map.of());
            case "usercenter/start_page":
                return "<p>Account: " + names.get(openid) + "</p>"
                        + "<a href=\"kwsdk://switch_account\">Switch account</a> "
                        + "<a href=\"kwsdk://open_forum\">Forum</a> <a href=\"kwsdk://close_window\">Close</a>";
            case "h5pay/make_order":
                String id = String.valueOf(orders.size() + 1);
                orders.put(id, params);
                return "<p>Pay " + params.get("amount") + "</p>"
                        + "<a href=\"kwsdk://close_window_pay_confirm?order_id=" + id + "\">I have paid</a> "
                        + "<a href=\"kwsdk://close_window_pay_cancel\">Cancel</a>";
            case "h5pay/query_order":
                Map<String, String> order = orders.get(params.get("order_id"));
                return order != null && "1".equals(order.get("paid"))
                        ? ok(Map.of("paid", true)) : fail("order is not paid");
            default:
                return fail("no such endpoint");
        }
    }

    /** An unknown username is registered; a known one must give its password. */
    private String login(String username, String password) throws Exception {
        String[] account = accounts.get(username);
        boolean isNew = account == null;
        if (isNew) {
            account = new String[]{password, String.valueOf(10001 + accounts.size())};
            accounts.put(username, account);
            names.put(account[1], username);
        } else if (!account[0].equals(password)) {
            return fail("wrong password");
        }
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        byte[] sign = MessageDigest.getInstance("MD5").digest((account[1] + timestamp).getBytes(StandardCharsets.UTF_8));
        return ok(Map.of("openid", account[1], "timestamp", timestamp,
                "sign", String.format("%032x", new BigInteger(1, sign)), "is_newuser", isNew));
    }

    private static String ok(Map<String, Object> data) {
        return new JSONObject(Map.of("code", 0, "msg", "ok", "data", new JSONObject(data))).toString();
    }

    private static String fail(String msg) {
        return new JSONObject(Map.of("code", 1, "msg", msg)).toString();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
