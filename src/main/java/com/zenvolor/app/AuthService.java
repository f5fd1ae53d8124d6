/*
 * Works out login state from the cookies the WebView holds for MainActivity.URL_TIKU, and keeps
 * only the username in a private "auth" preferences file. isLoggedIn and isAdmin parse the cookie
 * header on each call, so they follow cookie changes at once. The stored username is separate from
 * the cookies and can exist without them; the account tests rely on this. init must run before
 * setLoggedIn, currentUsername or signOut.
 */
package com.zenvolor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

/**
 * 登录状态。站点登录（题库 login.php）在 WebView 的 CookieManager 里留下会话 Cookie
 * {@link #SESSION_COOKIE}，有它即为已登录；登录时站点同时用 {@link #ROLE_COOKIE} 告知账号角色。
 * 用户名由登录检测写入本地。
 */
public final class AuthService {

    /** 题库站点的登录会话 Cookie。 */
    public static final String SESSION_COOKIE = "qh_session";
    /** 站点在登录时写入的角色 Cookie（admin / user）。 */
    public static final String ROLE_COOKIE = "qh_role";

    private static final String PREFS = "auth";
    private static final String KEY_USERNAME = "username";

    private static SharedPreferences prefs;

    private AuthService() {}

    public static void init(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn() {
        String session = cookieValue(SESSION_COOKIE);
        // A cookie with an empty value, such as "qh_session=", counts as logged out.
        return session != null && !session.isEmpty();
    }

    /** 记录登录的用户名（"" 表示登录了但没取到名字）。 */
    public static void setLoggedIn(String name) {
        prefs.edit().putString(KEY_USERNAME, name == null ? "" : name).apply();
    }

    /** 没有记录时为 null。 */
    public static String currentUsername() {
        return prefs.getString(KEY_USERNAME, null);
    }

    public static boolean isAdmin() {
        // The role only counts while a session exists, and the match is exact and case-sensitive.
        return isLoggedIn() && "admin".equals(cookieValue(ROLE_COOKIE));
    }

    /** 清除登录 Cookie 与用户名，然后在主线程执行 done。 */
    public static void signOut(Runnable done) {
        prefs.edit().remove(KEY_USERNAME).apply();
        CookieManager cm = CookieManager.getInstance();
        // Removes every cookie for every site, not just the two login cookies. The removal is
        // flushed before done is posted to the main looper.
        cm.removeAllCookies(removed -> {
            cm.flush();
            new Handler(Looper.getMainLooper()).post(done);
        });
    }

    /** 题库站点上某个 Cookie 的值，没有则为 null。 */
    private static String cookieValue(String name) {
        String all = CookieManager.getInstance().getCookie(MainActivity.URL_TIKU);
        if (all == null) return null;
        for (String part : all.split(";")) {
            String p = part.trim();
            // The prefix includes "=", so a cookie named qh_session_x will not match qh_session.
            // Example: "a=1; qh_role=admin" splits into " qh_role=admin", which is trimmed, and
            // substring(8) returns "admin".
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        }
        return null;
    }
}
