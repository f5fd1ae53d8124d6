// STAND-IN for the app's web site (see the class comment and README): not the real site.
package stubsite;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the site the app talks to (it cannot be reached here): one small HTTPS server
 * answering every host the app names, from stubs/data/site.json and the request's session
 * cookie, behind a loopback proxy that answers CONNECT. The app reaches it through its own proxy
 * setting (AppSettings proxy string {@link #proxyString()}). The certificate is self-signed
 * (made with keytool at start); {@link #trust()} makes this JVM trust it, as a device's trust
 * store would.
 */
public final class StubSite {

    static final String[] HOSTS = {"api.forum-host.example", "www.forum-host.example",
            "updates.example", "quiz.example", "tt.quizhub.example", "www.quizhub.example",
            "admin.example"};

    /** The site's data, read from site.json; tests may change it. */
    public final JSONObject data;
    private final File dir;
    private final HttpsServer https;
    private final ServerSocket proxy;
    private final SSLContext ssl;
    /** session token → username */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StubSite(File dir) throws Exception {
        this.dir = dir;
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "site.json").toPath()),
                StandardCharsets.UTF_8));
        ssl = selfSignedContext();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool(daemon()));
        https.start();
        proxy = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptProxy, "stub-proxy");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the site with the data in dir (stubs/data). */
    public static StubSite start(File dir) throws Exception {
        return new StubSite(dir);
    }

    /** The value for the app's proxy setting. */
    public String proxyString() {
        return "127.0.0.1:" + proxy.getLocalPort();
    }

    /** Makes HTTPS connections of this JVM trust the site's certificate. */
    public void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    public void stop() throws IOException {
        https.stop(0);
        proxy.close();
    }

    // ── TLS ──

    private static SSLContext selfSignedContext() throws Exception {
        File tmp = Files.createTempDirectory("stubsite").toFile();
        File ks = new File(tmp, "site.p12");
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", "stubsite", "-keypass", "stubsite", "-alias", "site",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=stub site", "-ext", san.toString())
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "stubsite".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "stubsite".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        ks.delete();
        tmp.delete();
        return ctx;
    }

    // ── CONNECT proxy ──

    private void acceptProxy() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread t = new Thread(() -> tunnel(client), "stub-tunnel");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String request = readHead(in);
            OutputStream out = c.getOutputStream();
            if (!request.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            try (Socket server = new Socket("127.0.0.1", https.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                out.flush();
                Thread up = new Thread(() -> pipe(in, server));
                up.setDaemon(true);
                up.start();
                pipe(server.getInputStream(), c);
            }
        } catch (IOException ignored) {
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            sb.append((char) b);
            if (sb.length() >= 4 && sb.lastIndexOf("\r\n\r\n") == sb.length() - 4) break;
        }
        return sb.toString();
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "stub-site");
            t.setDaemon(true);
            return t;
        };
    }

    // ── The site ──

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            String token = cookie(ex, "qh_session");
            String user = token == null ? null : sessions.get(token);
            synchronized (data) {
                route(ex, host, path, query, user);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String host, String path, Map<String, String> query,
                       String user) throws Exception {
        if (path.equals("/qr.png")) {
            sendQr(ex, query.getOrDefault("text", ""));
            return;
        }
        switch (host + path) {
            case "api.forum-host.example/calc_api.php":
            case "api.forum-host.example/courses_api.php":
            case "api.forum-host.example/hottopics_api.php": {
                String list = path.substring(1, path.indexOf("_api"));
                json(ex, 200, new JSONObject().put("success", true)
                        .put("items", data.getJSONObject("lists").getJSONArray(list)));
                return;
            }
            case "api.forum-host.example/exam_api.php": {
                JSONObject exam = data.getJSONObject("exam");
                LocalDateTime at = LocalDateTime.parse(exam.getString("exam_time"),
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
                long ts = at.toEpochSecond(ZoneOffset.of(exam.getString("utc_offset")));
                json(ex, 200, new JSONObject().put("success", true)
                        .put("exam_time", exam.getString("exam_time")).put("timestamp", ts));
                return;
            }
            case "updates.example/app/version.json": {
                JSONObject v = data.getJSONObject("version");
                json(ex, 200, new JSONObject().put("versionCode", v.getInt("versionCode"))
                        .put("versionName", v.getString("versionName"))
                        .put("apkUrl", "https://updates.example/app/" + v.getString("apk"))
                        .put("forceUpdate", v.getBoolean("forceUpdate"))
                        .put("changelog", v.getString("changelog")));
                return;
            }
            case "tt.quizhub.example/login.php":
                login(ex);
                return;
            case "quiz.example/sso.php": {
                // The question bank's login hands its session on to this host.
                String token = query.getOrDefault("token", "");
                if (sessions.containsKey(token)) {
                    ex.getResponseHeaders().add("Set-Cookie", "qh_session=" + token + "; Path=/");
                }
                redirect(ex, query.getOrDefault("next", "https://tt.quizhub.example/"));
                return;
            }
            case "quiz.example/get_user_cuoti.php": {
                if (user == null) { json(ex, 401, new JSONArray()); return; }
                JSONArray out = new JSONArray();
                JSONArray flags = userList("cuoti", user);
                for (int i = 0; i < flags.length(); i++) {
                    out.put(new JSONObject().put("flag", flags.getString(i)));
                }
                json(ex, 200, out);
                return;
            }
            case "quiz.example/get_user_notes.php":
            case "quiz.example/get_user_favorites.php": {
                if (user == null) {
                    json(ex, 401, new JSONObject().put("success", false).put("error", "login required"));
                    return;
                }
                String key = path.contains("notes") ? "notes" : "favorites";
                json(ex, 200, new JSONObject().put("success", true).put("items", userList(key, user)));
                return;
            }
            case "tt.quizhub.example/wdalert/students_api.php": {
                if (user == null) {
                    json(ex, 401, new JSONObject().put("success", false).put("error", "login required"));
                } else if (!"admin".equals(userRecord(user).optString("role"))) {
                    json(ex, 403, new JSONObject().put("success", false).put("error", "admins only"));
                } else {
                    json(ex, 200, new JSONObject().put("success", true).put("students", userList("students", user)));
                }
                return;
            }
            default:
                if (host.equals("updates.example") && path.startsWith("/app/")) {
                    File f = new File(dir, new File(path).getName());
                    if (f.isFile()) {
                        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
                        return;
                    }
                }
                if (host.isEmpty() || !java.util.Arrays.asList(HOSTS).contains(host)) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String who = user == null ? "<a href=\"https://tt.quizhub.example/login.php\">登录</a>"
                        : "欢迎, <span class=\"username\">" + user + "</span>";
                html(ex, 200, "<h1>" + host + path + "</h1><p>" + who + "</p>");
        }
    }

    private void login(HttpExchange ex) throws Exception {
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject u = userRecord(form.getOrDefault("username", ""));
            if (u != null && u.getString("password").equals(form.get("password"))) {
                byte[] b = new byte[16];
                random.nextBytes(b);
                StringBuilder token = new StringBuilder();
                for (byte x : b) token.append(String.format("%02x", x));
                sessions.put(token.toString(), u.getString("username"));
                ex.getResponseHeaders().add("Set-Cookie", "qh_session=" + token + "; Path=/; HttpOnly");
                ex.getResponseHeaders().add("Set-Cookie", "qh_role=" + u.getString("role") + "; Path=/");
                redirect(ex, "https://quiz.example/sso.php?token=" + token + "&next="
                        + URLEncoder.encode("https://tt.quizhub.example/", "UTF-8"));
                return;
            }
            error = "<p class=\"error\">用户名或密码错误</p>";
        }
        html(ex, 200, "<h1>登录</h1>" + error + "<form method=\"post\" action=\"/login.php\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<button>登录</button></form>");
    }

    private JSONObject userRecord(String username) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i);
        }
        return null;
    }

    private JSONArray userList(String key, String user) throws Exception {
        JSONArray a = data.getJSONObject(key).optJSONArray(user);
        return a == null ? new JSONArray() : a;
    }

    private static void sendQr(HttpExchange ex, String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        }
        return null;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", ("<!doctype html><meta charset=\"utf-8\"><body>"
                + body + "</body>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
