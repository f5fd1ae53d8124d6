package com.zenvolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubsite.StubSite;

/**
 * Runs each test as a device would: the stub site is the network, the saved proxy setting points
 * the app at it, and the app's own start (ZenvoLorApp.onCreate) applies that setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static StubSite site;

    @Before
    public void startApp() throws Exception {
        if (site == null) site = StubSite.start(new File(System.getProperty("stubs.dir", "stubs"), "data"));
        site.trust();
        UpdateChecker.clearPending();
        UpdateChecker.clearListener();
        saveProxy(true);
        restartApp();
    }

    static void saveProxy(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("proxy_enabled", enabled).putString("proxy_string", site.proxyString()).commit();
    }

    /** The app's start with the settings saved now. */
    static void restartApp() {
        ((ZenvoLorApp) RuntimeEnvironment.getApplication()).onCreate();
    }

    /** Runs the main looper until cond holds (background fetches post back to it). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Signs in on the question bank's login form as the WebView would: posts it, keeps each
     * Set-Cookie in the CookieManager and follows the redirects.
     */
    static void signIn(String username, String password) throws Exception {
        String url = LoginActivity.LOGIN_URL;
        String body = "username=" + username + "&password=" + password;
        for (int hop = 0; hop < 5 && url != null; hop++) {
            HttpURLConnection c = ProxyHelper.openConnection(new URL(url));
            c.setInstanceFollowRedirects(false);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) c.setRequestProperty("Cookie", cookies);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                body = null;
            }
            c.getResponseCode();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
                for (String s : h.getValue()) CookieManager.getInstance().setCookie(url, s);
            }
            String next = c.getHeaderField("Location");
            c.disconnect();
            url = next;
        }
    }
}
