// Stand-in for Facebook's sign-in dialog and Graph API server (HTTPS), on loopback, for test runs:
// the dialog signs anyone in at once and issues a random access token; POST me/photos checks the
// token and keeps every photo posted. Paths may carry a version prefix such as /v2.8.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FacebookServer implements Closeable {
    public static final class Photo {
        public final String caption;       // null if no caption part was sent
        public final byte[] picture;
        public final String accessToken;
        Photo(String caption, byte[] picture, String accessToken) {
            this.caption = caption; this.picture = picture; this.accessToken = accessToken;
        }
    }

    /** Every accepted photo, in the order posted. */
    public final List<Photo> photos = new CopyOnWriteArrayList<>();

    private static final String USER_ID = "42";
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextPhotoId = new AtomicLong(1001);
    private final byte[] signingKey = TwitterServer.random().getBytes(StandardCharsets.US_ASCII);

    private FacebookServer(SSLContext ssl) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts the server with the (only) key of the given PKCS#12 key store. */
    public static FacebookServer start(File pkcs12KeyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(pkcs12KeyStore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        FacebookServer s = new FacebookServer(ssl);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    @Override public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+(?=/)", "");
            String method = ex.getRequestMethod();
            byte[] body = Multipart.readAll(ex.getRequestBody());
            Map<String, String> query = Multipart.form(ex.getRequestURI().getRawQuery());

            // The dialog shows no login or permission page and checks neither client_id nor
            // redirect_uri: each GET at once issues a new token and redirects, where Facebook
            // first asks the user.
            if (method.equals("GET") && path.equals("/dialog/oauth")) {
                String redirect = query.getOrDefault("redirect_uri", "fbconnect://success");
                String token = "EAA" + TwitterServer.random() + TwitterServer.random();
                tokens.add(token);
                String payload = b64("{\"user_id\":\"" + USER_ID + "\",\"algorithm\":\"HMAC-SHA256\",\"issued_at\":"
                        + System.currentTimeMillis() / 1000 + "}");
                // expires_in is a fixed figure, yet tokens are never removed, so each stays valid
                // until close(); granted_scopes repeats every scope asked for and none is ever
                // denied.
                ex.getResponseHeaders().set("Location", redirect + "#access_token=" + token + "&expires_in=5183999"
                        + "&granted_scopes=" + URLEncoder.encode(query.getOrDefault("scope", ""), StandardCharsets.UTF_8)
                        + "&denied_scopes=&signed_request=" + sign(payload) + "." + payload);
                send(ex, 302, "");
            } else if (method.equals("POST") && path.equals("/me/photos")) {
                Map<String, byte[]> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
                String token = parts.containsKey("access_token")
                        ? new String(parts.get("access_token"), StandardCharsets.UTF_8) : query.get("access_token");
                // Any token this instance issued is accepted, whatever permissions were asked for.
                if (token == null || !tokens.contains(token)) { error(ex, "Invalid OAuth access token.", "OAuthException", 190); return; }
                byte[] picture = parts.get("picture");
                if (picture == null || picture.length == 0) { error(ex, "(#324) Requires upload file", "OAuthException", 324); return; }
                byte[] caption = parts.get("caption");
                photos.add(new Photo(caption == null ? null : new String(caption, StandardCharsets.UTF_8), picture, token));
                long n = nextPhotoId.getAndIncrement();
                send(ex, 200, "{\"id\":\"" + n + "\",\"post_id\":\"" + USER_ID + "_" + n + "\"}");
            } else {
                // Every other path or method gets this error, so only the dialog and the photo
                // upload exist here.
                error(ex, "Unsupported " + method.toLowerCase() + " request.", "GraphMethodException", 100);
            }
        }
    }

    private String sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, String message, String type, int code) throws IOException {
        send(ex, 400, "{\"error\":{\"message\":\"" + TwitterServer.json(message) + "\",\"type\":\"" + type + "\",\"code\":" + code + "}}");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
