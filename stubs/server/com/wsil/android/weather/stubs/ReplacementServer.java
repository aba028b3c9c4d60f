// Stand-in for the weather data, geocode, upload, keystore, push-alert and remote-config servers the
// app calls; each reply is computed from the request and the data files in stubs/data. It speaks
// https and http on one port, with the certificate for localhost in stubs/data/localhost.p12, which
// the tests' JVM trusts (pom.xml).
package com.wsil.android.weather.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small HTTP server on 127.0.0.1. Checks the access key and signature of every request under
 * /v1/{key}/ and /v2/{key}/ and hands it to the area that answers it: {@link Geocode},
 * {@link Tropical}, {@link PointData}, {@link Uploads}, {@link Keystore} or {@link Alerts}. The
 * app's remote config under /config/ needs no key ({@link RemoteConfig}).
 */
public final class ReplacementServer {

    /** JVM-wide marker that the server runs; holds its port. */
    static final String PORT_PROPERTY = "replacement.server.port";

    /** Overrides the data folder (default stubs/data, relative to the working directory). */
    static final String DATA_PROPERTY = "replacement.server.data";

    /** JVM-wide list of revoked keys, comma-separated. */
    static final String REVOKED_PROPERTY = "replacement.server.revoked";

    /** Prefix of the JVM-wide properties that hold the secrets of issued keys, by key. */
    static final String ISSUED_PROPERTY = "replacement.server.issued.";

    /** How far ts may be from now, in seconds. */
    private static final long TS_TOLERANCE = 900;

    private static final Pattern KEY = Pattern.compile("YOUR_ACCESS_KEY_(\\d\\d)");

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The password of stubs/data/localhost.p12. */
    private static final char[] TLS_PASSWORD = "replacement".toCharArray();

    /** The first byte of a TLS handshake; an HTTP request starts with a letter. */
    private static final int TLS_HANDSHAKE = 0x16;

    private static final ExecutorService RELAYS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "replacement-server-relay");
        thread.setDaemon(true);
        return thread;
    });

    private ReplacementServer() {
    }

    /**
     * Starts the server on the port (0 picks a free one, then read {@link #PORT_PROPERTY}). Does
     * nothing when it already runs in this JVM, even if started from another class loader.
     */
    public static synchronized void start(int port) {
        // The system properties are shared by every class loader, so lock and mark on them.
        synchronized (System.getProperties()) {
            if (System.getProperty(PORT_PROPERTY) != null) {
                return;
            }
            try {
                ExecutorService handlers = Executors.newFixedThreadPool(4);
                HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
                for (HttpServer server : new HttpServer[]{plain, secure}) {
                    server.createContext("/", ReplacementServer::handle);
                    server.setExecutor(handlers);
                    server.start();
                }
                ServerSocket front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
                RELAYS.execute(() -> accept(front, plain.getAddress(), secure.getAddress()));
                System.setProperty(PORT_PROPERTY, Integer.toString(front.getLocalPort()));
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The server's side of TLS, with the key and certificate for localhost; tests' own servers use it too. */
    public static SSLContext tls() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dataPath("localhost.p12"))) {
            store.load(in, TLS_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, TLS_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** Takes each connection on the app's port and relays it to the https or the http server, by its first byte. */
    private static void accept(ServerSocket front, InetSocketAddress plain, InetSocketAddress secure) {
        while (true) {
            try {
                Socket client = front.accept();
                RELAYS.execute(() -> relay(client, plain, secure));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void relay(Socket client, InetSocketAddress plain, InetSocketAddress secure) {
        try (Socket from = client) {
            int first = from.getInputStream().read();
            if (first < 0) {
                return;
            }
            InetSocketAddress inner = first == TLS_HANDSHAKE ? secure : plain;
            try (Socket to = new Socket(inner.getAddress(), inner.getPort())) {
                to.getOutputStream().write(first);
                RELAYS.execute(() -> pipe(from, to));
                pipe(to, from);
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    /** Copies one direction until it ends, then closes both sides, which ends the other direction. */
    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // Either side closed the connection.
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    // region Replies

    /** A status, a content type, the whole body, whether clients may keep it and more headers. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final boolean noStore;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this(status, contentType, body, false);
        }

        private Reply(int status, String contentType, byte[] body, boolean noStore) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.noStore = noStore;
        }

        static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * HTTP 200 with a JSON object that names its charset and may not be cached, as the
         * keystore and alerts clients need (they fall back to ISO-8859-1 and cache GETs).
         */
        static Reply fresh(JSONObject json) {
            return new Reply(200, "application/json; charset=utf-8",
                    json.toString().getBytes(StandardCharsets.UTF_8), true);
        }

        /** The error body the app reads: message, status and code. */
        static Reply error(int status, String message, int code) {
            try {
                return json(status, new JSONObject()
                        .put("message", message)
                        .put("status", status)
                        .put("code", code));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        static Reply notFound() {
            return error(404, "Not found", 404001);
        }

        static Reply badParameter(String message) {
            return error(400, message, 400001);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                reply = route(exchange);
            } catch (JSONException | IOException | RuntimeException e) {
                e.printStackTrace();
                reply = Reply.error(500, "Server error", 500001);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            if (reply.noStore) {
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
            }
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            // A fixed length, never chunked.
            int length = reply.body.length;
            exchange.sendResponseHeaders(reply.status, length == 0 ? -1 : length);
            if (reply.body.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    // endregion

    // region Routing

    private static Reply route(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/ugc/files/") && method.equals("GET")) {
            return Uploads.serve(path.substring("/ugc/files/".length()));
        }
        if (path.startsWith("/config/") && method.equals("GET")) {
            return RemoteConfig.answer(exchange, path.substring("/config/".length()));
        }
        if (path.startsWith("/media/") && method.equals("GET")) {
            return Media.answer(exchange, path.substring("/media/".length()));
        }
        if (path.startsWith("/feeds/") && (method.equals("GET") || method.equals("HEAD"))) {
            return Feeds.feed(exchange, path.substring("/feeds/".length()));
        }
        if (path.startsWith("/articles/") && method.equals("GET")) {
            return Feeds.article(exchange, path.substring("/articles/".length()));
        }
        if (path.startsWith("/pages/") && method.equals("GET")) {
            return Pages.page(path.substring("/pages/".length()));
        }
        if (path.startsWith("/twitter/") && method.equals("GET")) {
            return Pages.twitter(path.substring("/twitter/".length()));
        }
        boolean alerts = path.startsWith("/v2/");
        int slash = path.indexOf('/', "/v1/".length());
        if (!(path.startsWith("/v1/") || alerts) || slash < 0) {
            return Reply.notFound();
        }
        String key = path.substring("/v1/".length(), slash);
        String rest = path.substring(slash + 1);
        if (!alerts && method.equals("POST") && rest.equals("sharedkey")) {
            // Here the key is the application's key; the body carries its open secret.
            return Keystore.sharedKey(exchange, key);
        }
        List<String> query = queryParts(exchange.getRequestURI().getRawQuery());
        boolean signed = signatureValid(method, key, rest, query, alerts);
        if (alerts) {
            // Alerts answers key errors too, in its own HTTP 200 replies.
            return Alerts.answer(exchange, key, rest, signed);
        }
        if (!signed) {
            return Reply.error(403, "Invalid access key", 800103);
        }
        Map<String, String> params = decode(query);
        if (method.equals("GET") && rest.startsWith("reports/geocode/")) {
            return Geocode.answer(rest.substring("reports/geocode/".length()), params);
        }
        if (method.equals("GET") && rest.startsWith("reports/tropical/")) {
            return Tropical.answer(rest.substring("reports/tropical/".length()), params);
        }
        if (method.equals("GET") && rest.startsWith("reports/") && rest.endsWith("/point.json")) {
            return PointData.answer(rest.substring("reports/".length()), params);
        }
        if (method.equals("GET") && rest.startsWith("reports/") && rest.endsWith("/region.json")) {
            return MapData.answer(rest.substring("reports/".length()), params);
        }
        if (method.equals("GET") && rest.startsWith("meta/legends/")) {
            return Legends.answer(rest.substring("meta/legends/".length()));
        }
        if (method.equals("GET") && rest.startsWith("meta/tiles/product-instances/")) {
            return Tiles.instances(rest.substring("meta/tiles/product-instances/".length()), params);
        }
        if (method.equals("GET") && rest.startsWith("tms/1.0.0/")) {
            return Tiles.tile(rest.substring("tms/1.0.0/".length()));
        }
        if (method.equals("POST") && rest.startsWith("ugc/upload/")) {
            return Uploads.upload(exchange, rest.substring("ugc/upload/".length()));
        }
        return Reply.notFound();
    }

    /** The raw "name=value" parts of a query, in the order sent. */
    private static List<String> queryParts(String rawQuery) {
        List<String> parts = new ArrayList<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    private static String name(String part) {
        int eq = part.indexOf('=');
        return eq < 0 ? part : part.substring(0, eq);
    }

    private static String value(String part) {
        int eq = part.indexOf('=');
        return URLDecoder.decode(eq < 0 ? "" : part.substring(eq + 1), StandardCharsets.UTF_8);
    }

    /** Form-decoded parameters; the first of a repeated name wins. */
    private static Map<String, String> decode(List<String> parts) {
        Map<String, String> params = new HashMap<>();
        for (String part : parts) {
            params.putIfAbsent(URLDecoder.decode(name(part), StandardCharsets.UTF_8), value(part));
        }
        return params;
    }

    // endregion

    // region Keys and signatures

    /**
     * From now on the server refuses the key as invalid, as it does a key it has withdrawn.
     */
    public static void revoke(String key) {
        synchronized (System.getProperties()) {
            System.setProperty(REVOKED_PROPERTY, System.getProperty(REVOKED_PROPERTY, "") + "," + key);
        }
    }

    /** The secret of a known access key, or null for an unknown or revoked one. */
    static String secretFor(String key) {
        if (("," + System.getProperty(REVOKED_PROPERTY, "") + ",").contains("," + key + ",")) {
            return null;
        }
        return anySecretFor(key);
    }

    /**
     * The secret of a table key or an issued key, revoked or not (a revoked key can still prove
     * who held it); null for an unknown key.
     */
    static String anySecretFor(String key) {
        Matcher m = KEY.matcher(key);
        if (m.matches()) {
            int n = Integer.parseInt(m.group(1));
            return n >= 1 && n <= 70 ? "YOUR_ACCESS_KEY_SECRET_" + m.group(1) : null;
        }
        return System.getProperty(ISSUED_PROPERTY + key);
    }

    /**
     * Makes a new random key pair that the server accepts from now on, in every class loader.
     * Returns {key, secret}.
     */
    static String[] issueKey() {
        String[] pair = {randomHex(16), randomHex(20)};
        System.setProperty(ISSUED_PROPERTY + pair[0], pair[1]);
        return pair;
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Checks ts and sig. Alerts paths (/v2/) sign "GET", /v2/{key}/{path}, the other query
     * parameters and ts, whatever the verb. Upload paths (ugc/) sign the same with the verb and
     * without /v2. The rest sign "{key}:{ts}".
     */
    private static boolean signatureValid(String verb, String key, String path,
                                          List<String> query, boolean alerts) {
        String secret = secretFor(key);
        String ts = null;
        String sig = null;
        StringBuilder params = new StringBuilder();
        for (String part : query) {
            String name = name(part);
            if (name.equals("ts")) {
                ts = value(part);
            } else if (name.equals("sig")) {
                sig = value(part);
            } else {
                params.append(part).append('&');
            }
        }
        if (secret == null || ts == null || sig == null) {
            return false;
        }
        try {
            long seconds = Long.parseLong(ts);
            if (Math.abs(seconds - System.currentTimeMillis() / 1000) > TS_TOLERANCE) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        String text;
        if (alerts) {
            text = "GET\n/v2/" + key + "/" + path + "\n" + params + "ts=" + ts;
        } else if (path.startsWith("ugc/")) {
            text = verb + "\n/" + key + "/" + path + "\n" + params + "ts=" + ts;
        } else {
            text = key + ":" + ts;
        }
        return unpadded(sig).equals(sign(secret, text));
    }

    /** HMAC-SHA1 of the text, URL-safe Base64 without padding. */
    static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String unpadded(String sig) {
        int end = sig.length();
        while (end > 0 && sig.charAt(end - 1) == '=') {
            end--;
        }
        return sig.substring(0, end);
    }

    // endregion

    // region Shared by the areas

    /** Times as the data API writes them. */
    static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /** Times as HTTP headers and RSS write them. */
    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    /** A value with its units, as the data API writes one. */
    static JSONObject dv(double value, String units) throws JSONException {
        return new JSONObject().put("value", value).put("units", units);
    }

    static double round(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }

    /** The colour at value, each channel linear between the stops [value, "#RRGGBB"] around it. */
    static int rgb(JSONArray stops, double value) throws JSONException {
        JSONArray from = stops.getJSONArray(0);
        JSONArray to = stops.getJSONArray(stops.length() - 1);
        for (int i = 0; i < stops.length(); i++) {
            JSONArray stop = stops.getJSONArray(i);
            if (stop.getDouble(0) <= value) {
                from = stop;
            }
            if (stop.getDouble(0) >= value) {
                to = stop;
                break;
            }
        }
        double span = to.getDouble(0) - from.getDouble(0);
        double t = span <= 0 ? 0 : (value - from.getDouble(0)) / span;
        int a = Integer.parseInt(from.getString(1).substring(1), 16);
        int b = Integer.parseInt(to.getString(1).substring(1), 16);
        int rgb = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int ca = (a >> shift) & 0xFF;
            int cb = (b >> shift) & 0xFF;
            rgb |= (int) Math.round(ca + (cb - ca) * t) << shift;
        }
        return rgb;
    }

    /**
     * The body with an ETag (a hash of it) and a Last-Modified (the time, in whole seconds). A
     * request whose If-None-Match holds the ETag, or that has no If-None-Match and an
     * If-Modified-Since no older than Last-Modified, gets 304 with no body.
     */
    static Reply conditional(HttpExchange exchange, String type, byte[] body, long modifiedMillis) {
        String etag = "\"" + sha1(body) + "\"";
        // HTTP dates have whole seconds.
        long modifiedSeconds = modifiedMillis / 1000;
        Reply reply = notModified(exchange, etag, modifiedSeconds)
                ? new Reply(304, type, new byte[0])
                : new Reply(200, type, body);
        reply.headers.put("ETag", etag);
        reply.headers.put("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(modifiedSeconds)));
        return reply;
    }

    /** Whether the client's copy, named by its ETag or date, is the one the server has. */
    private static boolean notModified(HttpExchange exchange, String etag, long modifiedSeconds) {
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            for (String tag : ifNoneMatch.split(",")) {
                // Tags are compared as exact strings, so a weak tag with the W/ prefix never
                // matches here, unlike HTTP's If-None-Match, which compares tags weakly and
                // ignores that prefix.
                if (tag.trim().equals(etag) || tag.trim().equals("*")) {
                    return true;
                }
            }
            return false;
        }
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (ifModifiedSince != null) {
            try {
                // Only the one date form of HTTP_DATE parses; a date in HTTP's older forms, which
                // HTTP servers also accept, fails to parse and so gets the full 200 reply.
                return Instant.from(HTTP_DATE.parse(ifModifiedSince)).getEpochSecond() >= modifiedSeconds;
            } catch (DateTimeParseException e) {
                return false;
            }
        }
        return false;
    }

    private static String sha1(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    /** The text of a data file. */
    static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(dataPath(name)), StandardCharsets.UTF_8);
    }

    /** The path of a data file or folder. */
    static Path dataPath(String name) {
        return Paths.get(System.getProperty(DATA_PROPERTY, "stubs/data"), name);
    }
}
