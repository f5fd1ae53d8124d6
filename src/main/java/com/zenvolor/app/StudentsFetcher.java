/*
 * Loads the admin's student list on a new thread and posts the list, with an authorized flag, to
 * the main looper. A 401 or 403 response, or success=false, gives authorized=false and an empty
 * list. A parsed 200 response replaces the cache. Other status codes and exceptions fall back to
 * the last cached list, or to an empty one. Student formats the detail line and the progress-page
 * link for each entry.
 */
package com.zenvolor.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理员的学员列表（进度系统 wdalert），带 WebView 的登录 Cookie 请求。
 * 站点拒绝（401/403 或 success=false）时回调 authorized=false。
 *
 * 接口：GET /wdalert/students_api.php?action=list
 */
public final class StudentsFetcher {

    public static final String API_URL =
            "https://tt.quizhub.example/wdalert/students_api.php?action=list";

    public static class Student {
        public final String id;
        public final String displayName;
        public final String username;
        public final int progress;
        public final String lastActive;

        Student(String id, String displayName, String username, int progress, String lastActive) {
            this.id = id;
            this.displayName = displayName;
            this.username = username;
            this.progress = progress;
            this.lastActive = lastActive;
        }

        /** 例如「账号 lisi · 进度 45% · 最近学习 2026-12-01」。 */
        public String detailLine() {
            StringBuilder sb = new StringBuilder("账号 ").append(username)
                    .append(" · 进度 ").append(progress).append('%');
            // The last-active part is left out when that value is missing or empty.
            if (lastActive != null && !lastActive.isEmpty()) sb.append(" · 最近学习 ").append(lastActive);
            return sb.toString();
        }

        /** 该学员的进度页。 */
        public String progressUrl() {
            // appendQueryParameter encodes the id and adds it after any query URL_PROGRESS already
            // has.
            return Uri.parse(MainActivity.URL_PROGRESS).buildUpon()
                    .appendQueryParameter("student", id).build().toString();
        }
    }

    /** 总在主线程回调。 */
    public interface Callback {
        void onResult(List<Student> students, boolean authorized);
    }

    /** 最近一次获准拉到的列表。 */
    private static List<Student> cached;

    private StudentsFetcher() {}

    public static List<Student> getCached() { return cached; }

    public static void fetch(final Callback cb) {
        new Thread(() -> {
            List<Student> list = null;
            // Starts as true, so network errors and unexpected status codes are not reported as a
            // refusal.
            boolean authorized = true;
            try {
                ProxyHelper.Response res = ProxyHelper.get(API_URL);
                if (res.code == 401 || res.code == 403) {
                    authorized = false;
                } else if (res.code == 200) {
                    JSONObject json = new JSONObject(res.body);
                    if (!json.optBoolean("success")) {
                        authorized = false;
                    } else {
                        JSONArray arr = json.optJSONArray("students");
                        // The list is created even when "students" is missing, so such a reply
                        // counts as an authorized empty list and is cached.
                        list = new ArrayList<>();
                        for (int i = 0; arr != null && i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o == null) continue;
                            String username = o.optString("username", "");
                            String name = o.optString("name", "");
                            // Example: {"username":"u1"} gives id "u1", displayName "u1", progress
                            // 0 and lastActive "".
                            list.add(new Student(o.optString("id", username),
                                    name.isEmpty() ? username : name, username,
                                    o.optInt("progress", 0), o.optString("last_active", "")));
                        }
                        cached = list;
                    }
                }
            } catch (Exception ignored) {
                // 网络失败：沿用缓存
            }
            // Order of choice: refused gives an empty list, then the fresh list, then the cache,
            // then an empty list. For example, a 500 response with a cache present returns the
            // cache with authorized=true. The result is never null.
            final List<Student> result = !authorized ? new ArrayList<>()
                    : list != null ? list : cached != null ? cached : new ArrayList<>();
            final boolean ok = authorized;
            new Handler(Looper.getMainLooper()).post(() -> cb.onResult(result, ok));
        }).start();
    }
}
