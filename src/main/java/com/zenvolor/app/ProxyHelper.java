/*
 * Turns a user-entered proxy string into a ProxyInfo and applies it to the app's network paths.
 * applyFromSettings keeps the parsed result in a static field, sets the process-wide default
 * Authenticator, and sets the WebView proxy override through androidx.webkit. openConnection and
 * get read that field, so they route through the proxy only after applyFromSettings has stored one
 * and connect directly before that. A disabled or unparsable setting clears the field, the
 * authenticator and the WebView override together.
 */
package com.zenvolor.app;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public final class ProxyHelper {

    private static final String TAG = "ProxyHelper";

    /**
     * Value object built only by parseProxy. A null username means no credentials were given, and
     * protocol is lowercased whenever the string supplies one.
     */
    public static class ProxyInfo {
        public final String host;
        public final int port;
        public final String protocol; // http, socks, socks4, socks5
        public final String username;
        public final String password;

        ProxyInfo(String host, int port, String protocol, String username, String password) {
            this.host = host;
            this.port = port;
            this.protocol = protocol;
            this.username = username;
            this.password = password;
        }

        /**
         * Only the username is checked, so a value with an empty username counts as
         * unauthenticated even if a password is set.
         */
        public boolean hasAuth() {
            return username != null && !username.isEmpty();
        }

        /**
         * Any protocol other than these three names, compared ignoring case, is treated as HTTP by
         * openConnection and applyToWebView.
         */
        public boolean isSocks() {
            return "socks5".equalsIgnoreCase(protocol)
                    || "socks4".equalsIgnoreCase(protocol)
                    || "socks".equalsIgnoreCase(protocol);
        }
    }

    /**
     * Null when the proxy is disabled or the saved string did not parse; otherwise it holds the
     * last value applied by applyFromSettings.
     */
    private static ProxyInfo currentProxy;

    private ProxyHelper() {}

    public static ProxyInfo parseProxy(String input) {
        if (TextUtils.isEmpty(input)) return null;
        input = input.trim();

        // 分离 @ 前后两部分
        String authPart = null;
        String addrPart = input;
        int atIndex = input.indexOf('@');
        // Only the first '@' splits the input, so a password may contain '@'. A leading '@' (index
        // 0) is not split, and the whole string is parsed as the address.
        if (atIndex > 0) {
            addrPart = input.substring(0, atIndex);
            authPart = input.substring(atIndex + 1);
        }

        // 提取 host:port
        int colon = addrPart.lastIndexOf(':');
        // The last colon is the separator, so any earlier colons stay in the host. If no colon is
        // found, or it is the first character, the input is rejected.
        if (colon <= 0) return null;

        String host = addrPart.substring(0, colon);
        int port;
        try {
            port = Integer.parseInt(addrPart.substring(colon + 1));
            if (port < 1 || port > 65535) return null;
        } catch (NumberFormatException e) {
            return null;
        }
        if (host.isEmpty()) return null;

        // 解析认证信息
        String protocol = "http";
        String username = null;
        String password = null;

        if (authPart != null && !authPart.isEmpty()) {
            // The limit of 3 keeps extra colons in the password, so "socks5:bob:a:b" gives
            // password "a:b". Two parts are read as user:pass and keep the http default.
            String[] parts = authPart.split(":", 3);
            if (parts.length == 1) {
                protocol = parts[0].toLowerCase();
            } else if (parts.length == 2) {
                username = parts[0];
                password = parts[1];
            } else {
                protocol = parts[0].toLowerCase();
                username = parts[1];
                password = parts[2];
            }
            // An empty protocol segment, as in "@:bob:pw", falls back to http.
            if (protocol.isEmpty()) protocol = "http";
        }

        return new ProxyInfo(host, port, protocol, username, password);
    }

    /**
     * Call this after any change to the proxy settings. Both the disabled branch and the
     * parse-failure branch reset all three places the proxy is applied.
     */
    public static void applyFromSettings() {
        if (!AppSettings.isProxyEnabled()) {
            currentProxy = null;
            clearAuthenticator();
            clearWebViewProxy();
            return;
        }
        String str = AppSettings.getProxyString();
        ProxyInfo info = parseProxy(str);
        if (info == null) {
            currentProxy = null;
            clearAuthenticator();
            clearWebViewProxy();
            return;
        }
        currentProxy = info;
        installAuthenticator(info);
        applyToWebView(info);
    }

    // ── WebView ──

    private static void applyToWebView(ProxyInfo info) {
        // The WebView rule carries only host and port, with no credentials. Devices without
        // PROXY_OVERRIDE keep their current WebView proxy and only log a warning.
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                Log.w(TAG, "ProxyController not supported on this device");
                return;
            }
            // This executor runs the completion callback directly on the thread that hands it
            // over.
            Executor executor = Runnable::run;
            String proxyRule = (info.isSocks() ? "socks://" : "")
                    + info.host + ":" + info.port;
            ProxyConfig config = new ProxyConfig.Builder()
                    .addProxyRule(proxyRule)
                    .build();
            ProxyController.getInstance().setProxyOverride(config, executor, () -> {
                Log.d(TAG, "WebView proxy applied: " + proxyRule);
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to set WebView proxy", e);
        }
    }

    private static void clearWebViewProxy() {
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return;
            Executor executor = Runnable::run;
            ProxyController.getInstance().clearProxyOverride(executor, () -> {
                Log.d(TAG, "WebView proxy cleared");
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to clear WebView proxy", e);
        }
    }

    /**
     * Replaces the JVM-wide default authenticator. It answers only PROXY challenges and returns
     * null for server challenges. When the new proxy has no user, the previous authenticator is
     * cleared so its credentials are not reused.
     */
    private static void installAuthenticator(final ProxyInfo info) {
        if (info.hasAuth()) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    if (getRequestorType() == Authenticator.RequestorType.PROXY) {
                        return new PasswordAuthentication(
                                info.username, info.password.toCharArray());
                    }
                    return null;
                }
            });
        } else {
            clearAuthenticator();
        }
    }

    private static void clearAuthenticator() {
        Authenticator.setDefault(null);
    }

    /**
     * currentProxy is read once into a local, so the null check and its use see the same value
     * even if applyFromSettings runs meanwhile. SOCKS protocols map to Proxy.Type.SOCKS and
     * everything else to HTTP.
     */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        ProxyInfo info = currentProxy;
        if (info != null) {
            Proxy.Type type = info.isSocks() ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
            Proxy proxy = new Proxy(type,
                    new InetSocketAddress(info.host, info.port));
            return (HttpURLConnection) url.openConnection(proxy);
        }
        return (HttpURLConnection) url.openConnection();
    }

    /** A GET's status code and, for 200, its UTF-8 body. */
    static final class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** GET a JSON endpoint through the proxy, with the WebView's cookies for that URL. */
    static Response get(String url) throws IOException {
        // Uses 5-second connect and read timeouts. Cookies come from the WebView's CookieManager
        // for the same URL, so the request shares the WebView's session. A non-200 status returns
        // without reading the body.
        HttpURLConnection conn = openConnection(new URL(url));
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "ZenvoLorApp/1.0");
            // 携带 WebView 中的 Cookie
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && !cookies.isEmpty()) conn.setRequestProperty("Cookie", cookies);
            int code = conn.getResponseCode();
            if (code != 200) return new Response(code, null);
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so the body is the response lines joined with none
            // between them.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            return new Response(code, sb.toString());
        } finally {
            conn.disconnect();
        }
    }

    public static ProxyInfo getCurrent() {
        return currentProxy;
    }
}
