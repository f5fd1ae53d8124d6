/*
 * Copies each cookie the WebView holds for MainActivity.URL_TIKU onto MainActivity.URL_FORUM with
 * path=/, flushes, and then posts done to the main looper. The cookie work runs on the caller's
 * thread. Exceptions are only logged.
 */
package com.zenvolor.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.util.Log;

/**
 * 登录同步：在题库（{@link MainActivity#URL_TIKU}）登录后，把它的登录 Cookie 交给论坛
 * （{@link MainActivity#URL_FORUM}），论坛页面即共享同一登录。完成或失败都在主线程回调 done。
 */
public final class ForumSyncer {

    private ForumSyncer() {}

    public static void sync(Context ctx, Runnable done) {
        try {
            CookieManager cm = CookieManager.getInstance();
            String cookies = cm.getCookie(MainActivity.URL_TIKU);
            if (cookies != null) {
                for (String part : cookies.split(";")) {
                    String c = part.trim();
                    // getCookie returns only name=value pairs, so each copy carries path=/ and no
                    // other attribute of the original.
                    if (!c.isEmpty()) cm.setCookie(MainActivity.URL_FORUM, c + "; path=/");
                }
            }
            cm.flush();
        } catch (Exception e) {
            Log.w("ForumSyncer", "forum login sync failed", e);
        }
        // This is outside the try block, so done is posted even after a failure.
        new Handler(Looper.getMainLooper()).post(done);
    }
}
