/*
 * Keeps the outbounds and selector choices of its config and answers proxies, delay, selector
 * switch, connections and DNS query requests on a local HTTP server, after checking the bearer
 * secret. Tests read selections and connectionsClosed to see what the service asked for.
 */
package com.valmevo.vpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the tunnel core, which runs in-process on a device and which no registry serves.
 * It carries no traffic: it keeps the config it was started with and serves the core's Clash API
 * on that config's experimental.clash_api, from the config alone. Outbounds named by
 * unreachable() stand for servers that stopped answering.
 */
final class TunnelCore implements AutoCloseable {
    private static final Set<String> UNREACHABLE = ConcurrentHashMap.newKeySet();

    final JSONObject config;
    final int tunnelFd;
    /** Each member the proxy selector was switched to, in order. */
    final List<String> selections = new CopyOnWriteArrayList<>();
    volatile int connectionsClosed;
    private final Map<String, JSONObject> outbounds = new HashMap<>();
    private final Map<String, String> selected = new ConcurrentHashMap<>();
    private final String secret;
    private final HttpServer server;
    private volatile boolean running = true;

    private TunnelCore(JSONObject config, int tunnelFd) throws Exception {
        this.config = config;
        this.tunnelFd = tunnelFd;
        JSONArray list = config.getJSONArray("outbounds");
        for (int index = 0; index < list.length(); index++) {
            JSONObject outbound = list.getJSONObject(index);
            outbounds.put(outbound.getString("tag"), outbound);
            if ("selector".equals(outbound.getString("type"))) {
                selected.put(outbound.getString("tag"), outbound.optString("default",
                        outbound.getJSONArray("outbounds").getString(0)));
            }
        }
        JSONObject api = config.getJSONObject("experimental").getJSONObject("clash_api");
        secret = api.getString("secret");
        String[] address = api.getString("external_controller").split(":");
        server = HttpServer.create(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    static TunnelCore start(String config, int tunnelFd) throws Exception {
        return new TunnelCore(new JSONObject(config), tunnelFd);
    }

    /** Marks these outbounds as not answering, replacing the earlier marks. */
    static void unreachable(String... tags) {
        UNREACHABLE.clear();
        UNREACHABLE.addAll(List.of(tags));
    }

    boolean running() {
        return running;
    }

    @Override
    public void close() {
        running = false;
        server.stop(0);
    }

    private boolean reachable(String tag) {
        JSONObject outbound = outbounds.get(tag);
        if (UNREACHABLE.contains(tag)) return false;
        if (selected.containsKey(tag)) return reachable(selected.get(tag));
        return !"urltest".equals(outbound.optString("type")) || now(tag) != null;
    }

    /** A selector's member, or a urltest group's first reachable member. */
    private String now(String tag) {
        if (selected.containsKey(tag)) return selected.get(tag);
        JSONArray members = outbounds.get(tag).optJSONArray("outbounds");
        for (int index = 0; members != null && index < members.length(); index++) {
            if (reachable(members.optString(index))) return members.optString(index);
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        long started = System.nanoTime();
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
            }
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            if (!("Bearer " + secret).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, null);
            } else if (method.equals("DELETE") && path[0].equals("connections") && path.length == 1) {
                connectionsClosed++;
                reply(exchange, 204, null);
            } else if (method.equals("GET") && path[0].equals("dns") && path.length == 2 && path[1].equals("query")) {
                JSONObject dns = config.getJSONObject("dns");
                String detour = "direct";
                JSONArray servers = dns.getJSONArray("servers");
                for (int index = 0; index < servers.length(); index++) {
                    if (servers.getJSONObject(index).getString("tag").equals(dns.getString("final"))) {
                        detour = servers.getJSONObject(index).optString("detour", "direct");
                    }
                }
                if (!outbounds.containsKey(detour) || !reachable(detour)) {
                    reply(exchange, 504, null);
                } else {
                    // Every answer has Status 3 (NXDOMAIN) and no records, whatever the name; a
                    // real resolver would answer with the name's records.
                    JSONObject question = new JSONObject().put("Name", query.get("name") + ".")
                            .put("Qtype", "AAAA".equals(query.get("type")) ? 28 : 1).put("Qclass", 1);
                    reply(exchange, 200, new JSONObject().put("Status", 3).put("TC", false)
                            .put("Question", new JSONArray().put(question)).put("Server", "internal"));
                }
            } else if (path[0].equals("proxies") && path.length >= 2 && outbounds.containsKey(path[1])) {
                String tag = path[1];
                if (method.equals("GET") && path.length == 3 && path[2].equals("delay")) {
                    // The delay is the time this handler has taken so far, and timeout is never
                    // read; the Clash API times a request to the given url and fails once that
                    // timeout passes.
                    if (!query.containsKey("url") || !reachable(tag)) reply(exchange, 504, null);
                    else reply(exchange, 200, new JSONObject().put("delay", (System.nanoTime() - started) / 1_000_000));
                } else if (method.equals("GET") && path.length == 2) {
                    reply(exchange, 200, new JSONObject().put("name", tag)
                            .put("type", outbounds.get(tag).getString("type")).putOpt("now", now(tag)));
                } else if (method.equals("PUT") && path.length == 2 && selected.containsKey(tag)) {
                    String name = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)).getString("name");
                    JSONArray members = outbounds.get(tag).getJSONArray("outbounds");
                    boolean member = false;
                    for (int index = 0; index < members.length(); index++) member |= members.getString(index).equals(name);
                    if (member) {
                        selected.put(tag, name);
                        selections.add(name);
                    }
                    reply(exchange, member ? 204 : 400, null);
                } else {
                    reply(exchange, 400, null);
                }
            } else {
                reply(exchange, 404, null);
            }
        } catch (Exception error) {
            reply(exchange, 400, null);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
        exchange.close();
    }
}
