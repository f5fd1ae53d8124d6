/*
 * Downloads entry lists from JSON list endpoints on a background thread and delivers them to a
 * Callback on the main thread. When the request, parsing or filtering yields nothing, it delivers
 * built-in defaults instead. fetch is the hot-topics entry point and keeps a successful list in
 * the static cache that getCached returns; fetchList is the shared worker that takes its own
 * fallback and store. childrenToJson and childrenFromJson pass a group's children between screens
 * as an Intent string, keeping only title, subtitle, url and the external flag.
 */
package com.zenvolor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从服务端接口拉取热门话题条目列表。
 * 返回带 pinned、color、sort_order 等富字段的列表。
 *
 * 接口：GET /hottopics_api.php?action=list
 */
public final class HotTopicsFetcher {

    public interface Callback {
        /**
         * Called once per fetch on the main thread; fromNetwork is true only when a non-empty list
         * came from the server.
         */
        void onResult(List<ToolsFragment.ToolItem> items, boolean fromNetwork);
    }

    public static final String API_URL =
            "https://api.forum-host.example/hottopics_api.php?action=list";

    /**
     * Assigned from the worker thread through fetch's store consumer, and null until the first
     * successful fetch.
     */
    private static List<ToolsFragment.ToolItem> cached;

    private HotTopicsFetcher() {}

    /** 默认条目（网络不可用时的 fallback）。 */
    public static List<ToolsFragment.ToolItem> defaults() {
        // Builds a new mutable list on each call, so callers can change it without affecting later
        // fallbacks.
        return new ArrayList<>(Arrays.asList(
                new ToolsFragment.ToolItem(
                        "注册结构历年真题讨论",
                        "历年真题解析与讨论",
                        "https://www.forum-host.example/forum.php?gid=36",
                        false
                ),
                new ToolsFragment.ToolItem(
                        "注册岩土备考经验",
                        "岩土备考心得分享",
                        "https://www.forum-host.example/forum.php?gid=48",
                        false
                ),
                new ToolsFragment.ToolItem(
                        "考试政策与报名答疑",
                        "报名流程 / 政策变动 / 常见问题",
                        "https://www.forum-host.example/forum.php?gid=61",
                        false
                )
        ));
    }

    /**
     * 拉取热门话题列表并在主线程回调。
     * 网络失败或列表为空时回调默认条目（fromNetwork=false）。
     */
    public static void fetch(final Callback cb) {
        // The store lambda caches only successful network lists; defaults are never cached.
        fetchList(API_URL, HotTopicsFetcher::defaults, list -> cached = list, cb);
    }

    /**
     * 同一格式的列表接口（常用计算、课程与咨询、近期热点）共用的拉取逻辑：
     * 成功的非空列表交给 store 缓存，否则回调 fallback 的默认条目。
     */
    static void fetchList(final String apiUrl,
                          final Supplier<List<ToolsFragment.ToolItem>> fallback,
                          final Consumer<List<ToolsFragment.ToolItem>> store,
                          final Callback cb) {
        // The blocking request runs on this thread. Any exception, including JSON errors, leaves
        // the list unused and leads to the fallback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ToolsFragment.ToolItem> list = null;
                boolean fromNetwork = false;
                try {
                    ProxyHelper.Response res = ProxyHelper.get(apiUrl);
                    // Only HTTP 200 with "success": true and an "items" array is parsed; anything
                    // else falls through to the fallback.
                    if (res.code == 200) {
                        JSONObject json = new JSONObject(res.body);
                        if (json.optBoolean("success")) {
                            JSONArray items = json.optJSONArray("items");
                            if (items != null) {
                                list = new ArrayList<>(items.length());
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.optJSONObject(i);
                                    if (item == null) continue;
                                    String title = item.optString("title", "");
                                    // Entries without a title are skipped.
                                    if (title.isEmpty()) continue;
                                    String url = item.optString("url", "");
                                    String subtitle = item.optString("subtitle", "");
                                    boolean openExt = item.optBoolean("open_external", false);
                                    boolean pinned = item.optBoolean("pinned", false);
                                    String color = item.optString("color", "");
                                    // A missing sort_order defaults to 100, so such entries sort
                                    // after explicitly numbered ones below 100.
                                    int sortOrder = item.optInt("sort_order", 100);
                                    boolean isGroup = item.optBoolean("is_group", false);
                                    List<ToolsFragment.ToolItem> children = null;
                                    if (isGroup) {
                                        JSONArray childArr = item.optJSONArray("children");
                                        // Children are parsed one level deep; a group without a
                                        // children array keeps children null.
                                        if (childArr != null) children = parseChildren(childArr);
                                    }
                                    // 分组条目可以没有 url；普通条目必须有 url
                                    if (!isGroup && url.isEmpty()) continue;
                                    list.add(new ToolsFragment.ToolItem(
                                            title, subtitle, url, openExt,
                                            pinned, color.isEmpty() ? null : color, sortOrder,
                                            isGroup, children));
                                }
                                // 排序：pinned 优先，再按 sortOrder
                                Collections.sort(list, new Comparator<ToolsFragment.ToolItem>() {
                                    @Override
                                    public int compare(ToolsFragment.ToolItem a, ToolsFragment.ToolItem b) {
                                        // Pinned entries come first, then ascending sortOrder, and
                                        // ties keep server order because Collections.sort is
                                        // stable. Example: (pinned,5), (unpinned,1), (pinned,2)
                                        // becomes (pinned,2), (pinned,5), (unpinned,1).
                                        if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
                                        return Integer.compare(a.sortOrder, b.sortOrder);
                                    }
                                });
                                // An empty list after filtering counts as failure, so it is
                                // neither stored nor delivered.
                                fromNetwork = !list.isEmpty();
                                if (fromNetwork) store.accept(list);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // 网络失败 → 返回默认条目
                }

                final List<ToolsFragment.ToolItem> finalList =
                        fromNetwork ? list : null;
                final boolean fromNet = fromNetwork;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        // Posted to the main looper so the callback can touch views;
                        // fallback.get() also runs here, and only when the network result is
                        // unusable.
                        cb.onResult(finalList != null ? finalList : fallback.get(), fromNet);
                    }
                });
            }
        }).start();
    }

    /** 解析 API 返回的 children 子条目列表（分组型条目）。 */
    private static List<ToolsFragment.ToolItem> parseChildren(JSONArray arr) {
        // Unlike top-level entries, every child needs both a title and a url, and group fields are
        // not read.
        List<ToolsFragment.ToolItem> children = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            String title = item.optString("title", "");
            if (title.isEmpty()) continue;
            String url = item.optString("url", "");
            if (url.isEmpty()) continue;
            String subtitle = item.optString("subtitle", "");
            boolean openExt = item.optBoolean("open_external", false);
            boolean pinned = item.optBoolean("pinned", false);
            String color = item.optString("color", "");
            int sortOrder = item.optInt("sort_order", 100);
            children.add(new ToolsFragment.ToolItem(
                    title, subtitle, url, openExt,
                    pinned, color.isEmpty() ? null : color, sortOrder));
        }
        return children;
    }

    /** 把子条目列表序列化为 JSON 字符串，便于通过 Intent extras 传递。 */
    public static String childrenToJson(List<ToolsFragment.ToolItem> children) {
        // Expects a non-null list; pinned, color and sort order are dropped. A null subtitle or
        // url is written as an empty string, and childrenFromJson then skips any entry whose url
        // is empty.
        JSONArray arr = new JSONArray();
        for (ToolsFragment.ToolItem t : children) {
            try {
                JSONObject o = new JSONObject();
                o.put("title", t.title);
                o.put("subtitle", t.subtitle != null ? t.subtitle : "");
                o.put("url", t.url != null ? t.url : "");
                o.put("open_external", t.openExternal);
                arr.put(o);
            } catch (Exception ignored) {}
        }
        return arr.toString();
    }

    /** 反序列化 childrenToJson 的输出。 */
    public static List<ToolsFragment.ToolItem> childrenFromJson(String json) {
        List<ToolsFragment.ToolItem> children = new ArrayList<>();
        // Null or empty input yields an empty list, and so does malformed JSON through the catch
        // below.
        if (json == null || json.isEmpty()) return children;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String title = item.optString("title", "");
                String url = item.optString("url", "");
                if (title.isEmpty() || url.isEmpty()) continue;
                String subtitle = item.optString("subtitle", "");
                boolean openExt = item.optBoolean("open_external", false);
                children.add(new ToolsFragment.ToolItem(title, subtitle, url, openExt));
            }
        } catch (Exception ignored) {}
        return children;
    }

    /** 获取内存缓存的条目（成功拉取到非空列表后非 null）。 */
    public static List<ToolsFragment.ToolItem> getCached() { return cached; }
}
