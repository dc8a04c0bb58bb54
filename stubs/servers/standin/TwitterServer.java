// Stand-in for Twitter's API server (OAuth 1.0a and REST 1.1), on loopback, for test runs:
// it issues and checks request tokens, verifiers and access tokens, signs anyone in at once,
// answers users/show and keeps every status posted with update_with_media. Signatures are not checked.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class TwitterServer implements Closeable {
    public static final class Post {
        public final String status;
        public final byte[] media;
        Post(String status, byte[] media) { this.status = status; this.media = media; }
    }

    /** Every accepted status with its picture, in the order posted. */
    public final List<Post> posts = new CopyOnWriteArrayList<>();

    private static final SecureRandom RANDOM = new SecureRandom();
    private final String consumerKey, callbackUrl;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> requestTokens = new ConcurrentHashMap<>();   // token -> secret
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();       // request token -> verifier
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();      // token -> user id
    private final Map<Long, String> users = new ConcurrentHashMap<>();             // user id -> name
    private final AtomicLong nextUserId = new AtomicLong(42), nextStatusId = new AtomicLong(1001);

    private TwitterServer(String consumerKey, String callbackUrl) throws IOException {
        this.consumerKey = consumerKey;
        this.callbackUrl = callbackUrl;
        // twitter4j keeps the sign-in page's address that it first read for the life of its classes,
        // so a later stand-in in the same JVM takes the address of the one before.
        String previous = System.getProperty("twitter4j.oauth.requestTokenURL");
        int port = previous == null ? 0 : java.net.URI.create(previous).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts the server and points twitter4j (a fresh ConfigurationBuilder) at it via System properties. */
    public static TwitterServer start(String consumerKey, String callbackUrl) throws IOException {
        TwitterServer s = new TwitterServer(consumerKey, callbackUrl);
        s.server.start();
        String base = "http://127.0.0.1:" + s.port();
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    @Override public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            byte[] body = Multipart.readAll(ex.getRequestBody());
            Map<String, String> query = Multipart.form(ex.getRequestURI().getRawQuery());
            Map<String, String> oauth = Multipart.oauth(ex.getRequestHeaders().getFirst("Authorization"));
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> form = type.startsWith("application/x-www-form-urlencoded")
                    ? Multipart.form(new String(body, StandardCharsets.UTF_8)) : Map.of();
            String token = oauth.get("oauth_token");

            if (method.equals("POST") && path.equals("/oauth/request_token")) {
                if (!consumerKey.equals(oauth.get("oauth_consumer_key"))) { error(ex, 401, 32, "Could not authenticate you."); return; }
                String t = random(), secret = random();
                requestTokens.put(t, secret);
                send(ex, 200, "text/html; charset=utf-8",
                        "oauth_token=" + t + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
            } else if (method.equals("GET") && (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize"))) {
                String t = query.get("oauth_token");
                if (t == null || !requestTokens.containsKey(t)) { send(ex, 401, "text/plain; charset=utf-8", "Invalid request token."); return; }
                String v = random();
                verifiers.put(t, v);
                // The redirect always goes to the callback URL passed to start(); an
                // oauth_callback sent with request_token is ignored, unlike Twitter, which uses
                // it.
                ex.getResponseHeaders().set("Location", callbackUrl + (callbackUrl.contains("?") ? "&" : "?")
                        + "oauth_token=" + t + "&oauth_verifier=" + v);
                send(ex, 302, "text/plain; charset=utf-8", "");
            } else if (method.equals("POST") && path.equals("/oauth/access_token")) {
                String v = form.getOrDefault("oauth_verifier", oauth.get("oauth_verifier"));
                if (!consumerKey.equals(oauth.get("oauth_consumer_key"))) { error(ex, 401, 32, "Could not authenticate you."); return; }
                if (token == null || v == null || !v.equals(verifiers.get(token)) || requestTokens.remove(token) == null) {
                    error(ex, 401, 32, "Invalid request token.");
                    return;
                }
                verifiers.remove(token);
                // Each successful exchange makes a new user with the next id, from 42 up, so
                // signing in twice gives two different users, where Twitter returns the same
                // account.
                long id = nextUserId.getAndIncrement();
                users.put(id, "Stand-in user " + id);
                // The access token's secret is not stored, so later requests are matched on the
                // token alone.
                String t = id + "-" + random(), secret = random();
                accessTokens.put(t, id);
                send(ex, 200, "text/html; charset=utf-8", "oauth_token=" + t + "&oauth_token_secret=" + secret
                        + "&user_id=" + id + "&screen_name=standin" + id);
            } else if (method.equals("GET") && path.equals("/1.1/users/show.json")) {
                if (token == null || !accessTokens.containsKey(token)) { error(ex, 401, 89, "Invalid or expired token."); return; }
                // Only user_id is read; a lookup by screen_name finds no user and gets 404 here,
                // though Twitter accepts it.
                Long id = parseLong(query.get("user_id"));
                String name = id == null ? null : users.get(id);
                if (name == null) { error(ex, 404, 50, "User not found."); return; }
                send(ex, 200, "application/json; charset=utf-8", "{\"id\":" + id + ",\"id_str\":\"" + id
                        + "\",\"name\":\"" + json(name) + "\",\"screen_name\":\"standin" + id + "\"}");
            } else if (method.equals("POST") && path.equals("/1.1/statuses/update_with_media.json")) {
                Long user = token == null ? null : accessTokens.get(token);
                if (user == null) { error(ex, 401, 89, "Invalid or expired token."); return; }
                Map<String, byte[]> parts = Multipart.parse(type, body);
                byte[] media = parts.containsKey("media[]") ? parts.get("media[]") : parts.get("media");
                String status = parts.containsKey("status") ? new String(parts.get("status"), StandardCharsets.UTF_8)
                        : form.getOrDefault("status", query.get("status"));
                if (status == null) { error(ex, 400, 170, "Missing required parameter: status."); return; }
                // Length is counted in code points, not by Twitter's weighted count, in which URLs
                // and some scripts count for more.
                if (status.codePointCount(0, status.length()) > 280) { error(ex, 403, 186, "Status is over 280 characters."); return; }
                if (media == null) { error(ex, 400, 195, "Missing or invalid url parameter."); return; }
                posts.add(new Post(status, media));
                long n = nextStatusId.getAndIncrement();
                // The reply holds only id, text and a short user object, a small part of a Twitter
                // status.
                send(ex, 200, "application/json; charset=utf-8", "{\"id\":" + n + ",\"id_str\":\"" + n + "\",\"text\":\""
                        + json(status) + "\",\"user\":{\"id\":" + user + ",\"name\":\"" + json(users.get(user)) + "\"}}");
            } else {
                // Every other path gets this 404, so only the calls handled above exist.
                error(ex, 404, 34, "Sorry, that page does not exist.");
            }
        }
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        send(ex, status, "application/json; charset=utf-8",
                "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + json(message) + "\"}]}");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    static String random() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static Long parseLong(String s) {
        try { return s == null ? null : Long.valueOf(s); } catch (NumberFormatException e) { return null; }
    }
}
