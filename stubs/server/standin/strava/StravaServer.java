/*
 * Stand-in for Strava's web API (www.strava.com can't be reached here): a small HTTPS server on
 * port 443 of this machine that signs the athlete in, exchanges and refreshes tokens and keeps the
 * uploaded files. The JVM is pointed at it by settings only: -Djdk.net.hosts.file maps
 * www.strava.com to 127.0.0.1 and -Djavax.net.ssl.trustStore names the store, made by the build,
 * that holds this server's certificate and key. See README.md.
 */
package standin.strava;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StravaServer implements AutoCloseable {
    static final long SIX_HOURS = 6 * 3600;

    /** A file that an athlete uploaded. */
    public static final class Upload {
        public final String activityType, name, dataType, fileName, file;

        Upload(Map<String, String> fields, String fileName) {
            activityType = fields.get("activity_type");
            name = fields.get("name");
            dataType = fields.get("data_type");
            file = fields.get("file");
            this.fileName = fileName;
        }
    }

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> codes = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Long> accessTokens = new HashMap<>();   // token -> expires_at (s)
    private final List<Upload> uploads = new ArrayList<>();

    private StravaServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1:443 with the key of the JVM's trust store. */
    public static StravaServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        StravaServer strava = new StravaServer(https);
        https.createContext("/oauth/mobile/authorize", strava::authorize);
        https.createContext("/api/v3/oauth/token", strava::token);
        https.createContext("/api/v3/uploads", strava::upload);
        https.start();
        return strava;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    private String newToken() {
        return String.format("%040x", new java.math.BigInteger(160, random));
    }

    /** The sign-in page: the athlete agrees, and the browser goes back to the app with a one-time code. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        if (!"GET".equals(exchange.getRequestMethod()) || redirect == null || query.get("client_id") == null) {
            answer(exchange, 400, "{\"message\":\"Bad Request\"}");
            return;
        }
        String code = newToken();
        synchronized (this) {
            codes.add(code);
        }
        // The state is always empty, while Strava echoes the state the app sent; no sign-in page
        // is shown, and any client_id and redirect_uri are accepted.
        exchange.getResponseHeaders().add("Location", redirect + "?state=&code=" + code + "&scope=" + query.get("scope"));
        answer(exchange, 302, "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(read(exchange), StandardCharsets.UTF_8)));
        String grant = params.get("grant_type");
        // Any client_id and client_secret are taken, where Strava checks them against a registered
        // application.
        if (!"POST".equals(exchange.getRequestMethod()) || params.get("client_id") == null || params.get("client_secret") == null) {
            answer(exchange, 400, "{\"message\":\"Bad Request\"}");
            return;
        }
        // Each grant mints a new access token, where Strava returns the current one on refresh
        // while more than an hour of it is left.
        String access = newToken(), refresh = newToken();
        long now = System.currentTimeMillis() / 1000L, expiresAt = now + SIX_HOURS;
        synchronized (this) {
            if ("authorization_code".equals(grant) && codes.remove(params.get("code"))) {
                refreshTokens.add(refresh);
                accessTokens.put(access, expiresAt);
                answer(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_at\":" + expiresAt + ",\"expires_in\":" + SIX_HOURS
                        + ",\"refresh_token\":\"" + refresh + "\",\"access_token\":\"" + access
                        + "\",\"athlete\":{\"id\":1,\"username\":\"athlete\"}}");
            } else if ("refresh_token".equals(grant) && refreshTokens.remove(params.get("refresh_token"))) {
                refreshTokens.add(refresh);
                accessTokens.put(access, expiresAt);
                answer(exchange, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + access + "\",\"expires_at\":" + expiresAt
                        + ",\"expires_in\":" + SIX_HOURS + ",\"refresh_token\":\"" + refresh + "\"}");
            } else if ("authorization_code".equals(grant) || "refresh_token".equals(grant)) {
                answer(exchange, 401, "{\"message\":\"Authorization Error\"}");
            } else {
                answer(exchange, 400, "{\"message\":\"Bad Request\"}");
            }
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        byte[] body = read(exchange);
        synchronized (this) {
            Long expiresAt = accessTokens.get(token);
            // Any method but POST gets 401, even with a valid token; this context also takes every
            // path below /api/v3/uploads, so a GET of an upload's status, which Strava answers,
            // fails here.
            if (!"POST".equals(exchange.getRequestMethod()) || expiresAt == null || expiresAt <= System.currentTimeMillis() / 1000L) {
                answer(exchange, 401, "{\"message\":\"Authorization Error\"}");
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new HashMap<>();
            String fileName = multipart(body, type, fields);
            // Any data_type is taken and no scope is checked, where Strava accepts only fit, tcx,
            // gpx and their .gz forms and needs activity:write for uploads.
            if (fields.get("file") == null || fields.get("data_type") == null) {
                answer(exchange, 400, "{\"message\":\"Bad Request\"}");
                return;
            }
            uploads.add(new Upload(fields, fileName));
            // Strava's reply also carries id_str, external_id, error and activity_id, which this
            // body lacks.
            answer(exchange, 201, "{\"id\":" + uploads.size() + ",\"status\":\"Your activity is still being processed.\"}");
        }
    }

    /** Reads the parts of a multipart/form-data body into fields; returns the uploaded file's name. */
    private static String multipart(byte[] body, String contentType, Map<String, String> fields) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String fileName = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            String name = attribute(headers, "name");
            if (name == null) continue;
            if (attribute(headers, "filename") != null) fileName = attribute(headers, "filename");
            fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fileName;
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) at = headers.indexOf(";" + key + "=\"");
        if (at < 0) return null;
        int start = at + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
