package com.valmevo.vpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * STAND-IN for the update server behind ClientUpdates.ENDPOINT: HTTPS on 127.0.0.1:443 with the
 * self-signed certificate for updates.example in stubs/data/updates.p12. It answers from a data
 * file (latest and minimum versions, and the known profiles by key hash: the config hash they
 * should have, or disabled, or rotated) and works out the profile status from what was sent.
 */
final class UpdateServer implements AutoCloseable {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private final JSONObject data;
    private final HttpsServer server;

    UpdateServer(Path data) throws Exception {
        this.data = new JSONObject(Files.readString(data));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get("stubs/data/updates.p12"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/vpn/client/status/", this::answer);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Any request that is not a POST from platform android, or whose body or data lookup throws,
     * gets 400 with no body; a request without profile_key gets status and reason none.
     */
    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = null;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String status = "none";
            String reason = "none";
            if (request.has("profile_key")) {
                JSONObject known = data.getJSONObject("profiles").optJSONObject(request.getString("profile_key"));
                if (known == null) {
                    status = "unknown";
                    reason = "unrecognized";
                } else if (known.optBoolean("disabled")) {
                    status = "access_disabled";
                    reason = "access_disabled";
                } else if (known.optBoolean("rotated")) {
                    status = "update_required";
                    reason = "key_rotated";
                } else if (!known.getString("config").equals(request.getString("profile_config"))) {
                    status = "update_required";
                    reason = "configuration_changed";
                } else {
                    status = "current";
                }
            }
            if ("POST".equals(exchange.getRequestMethod()) && "android".equals(request.getString("platform"))) {
                body = new JSONObject().put("schema", 1)
                        .put("latest_version", data.getString("latest_version"))
                        .put("minimum_version", data.getString("minimum_version"))
                        .put("profile_status", status).put("profile_reason", reason)
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception malformed) {
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 400 : 200, body == null ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (body != null) output.write(body);
        }
        exchange.close();
    }
}
