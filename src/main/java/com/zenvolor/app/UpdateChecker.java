/*
 * Decides whether a newer build exists by fetching a JSON version document on a background thread
 * and comparing its versionCode with the installed code that init reads from the package info.
 * init should run before check, because installedCode starts at 0 and any positive remote code
 * would then count as newer. A newer result goes to the per-call callback on the main thread and
 * is cached in pending. It is also handed once to a registered listener, which setListener instead
 * fires at once if a result is already cached.
 */
package com.zenvolor.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 检查更新。拉取 version.json，
 * 对比 versionCode 决定是否有新版本。
 */
public final class UpdateChecker {

    public static final String VERSION_URL =
            "https://updates.example/app/version.json";

    /**
     * Immutable snapshot of the version document; missing string fields become empty strings and
     * forceUpdate defaults to false.
     */
    public static class UpdateInfo {
        public final int versionCode;
        public final String versionName;
        public final String apkUrl;
        public final boolean forceUpdate;
        public final String changelog;

        UpdateInfo(int versionCode, String versionName, String apkUrl,
                   boolean forceUpdate, String changelog) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.forceUpdate = forceUpdate;
            this.changelog = changelog;
        }
    }

    public interface Callback {
        void onResult(UpdateInfo info);  // null 表示无新版本或检查失败
    }

    /** 缓存上一次检查到的新版本，供主动查询 */
    private static UpdateInfo pending;
    /**
     * One-shot listener: it is cleared after it receives a result, whether from setListener or
     * from a finished check.
     */
    private static Callback pendingListener;

    /** 当前安装版本，由 init 从包信息读出 */
    private static int installedCode;
    /**
     * Starts as an empty string so installedLabel has text to show before init runs.
     */
    private static String installedName = "";

    /** 注册监听器；已有待更新结果时立即回调一次 */
    public static void setListener(Callback listener) {
        // With a result already cached, the new listener fires at once and is then dropped, so a
        // later check will not call it again.
        pendingListener = listener;
        if (pending != null && pendingListener != null) {
            pendingListener.onResult(pending);
            pendingListener = null;
        }
    }

    private UpdateChecker() {}

    /** 应用启动时调用：读出当前安装版本的 versionCode / versionName */
    public static void init(Context ctx) {
        // If the package lookup fails, installedCode and installedName keep their previous values.
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // The long version code is narrowed to int to compare with the versionCode that optInt
            // reads from the JSON.
            installedCode = (int) PackageInfoCompat.getLongVersionCode(info);
            installedName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /** 当前安装版本的显示文字，如 "v2.0.3 (build 31)" */
    public static String installedLabel() {
        return "v" + installedName + " (build " + installedCode + ")";
    }

    /** 静默检查，不弹 Toast，结果通过 callback 返回 */
    public static void check(Callback callback) {
        // The request runs on a new thread, and the callback is always invoked on the main looper,
        // with null for no update or for any failure, such as a non-200 status or unparsable JSON.
        new Thread(() -> {
            UpdateInfo result = null;
            HttpURLConnection conn = null;
            try {
                conn = ProxyHelper.openConnection(new URL(VERSION_URL));
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "ZenvoLorApp/1.0");
                conn.setRequestProperty("Cache-Control", "no-cache");

                if (conn.getResponseCode() == 200) {
                    StringBuilder body = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(),
                                    StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = br.readLine()) != null) body.append(line);
                    }
                    // Lines are joined without newlines, which the JSON parser does not need.
                    JSONObject json = new JSONObject(body.toString());
                    // A missing or non-numeric versionCode reads as 0, so with an installed code
                    // of 31 the test 0 > 31 fails and no update is reported.
                    int remoteCode = json.optInt("versionCode", 0);

                    if (remoteCode > installedCode) {
                        result = new UpdateInfo(
                                remoteCode,
                                json.optString("versionName", ""),
                                json.optString("apkUrl", ""),
                                json.optBoolean("forceUpdate", false),
                                json.optString("changelog", ""));
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }

            // A failed or up-to-date check leaves any earlier cached result in place rather than
            // clearing it.
            if (result != null) pending = result;
            final UpdateInfo finalResult = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onResult(finalResult);
                // Only actual updates reach the listener; a null result goes just to the per-call
                // callback.
                if (finalResult != null && pendingListener != null) {
                    pendingListener.onResult(finalResult);
                    pendingListener = null;
                }
            });
        }).start();
    }

    /** 获取上次检查的结果（不重新请求），可能为 null */
    public static UpdateInfo getPending() { return pending; }

    /** 清除监听器 */
    public static void clearListener() { pendingListener = null; }

    /** 清除已处理的待更新状态 */
    public static void clearPending() { pending = null; }
}
