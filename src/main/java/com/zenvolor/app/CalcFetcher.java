/*
 * Provides the list of common calculation tools. fetch hands HotTopicsFetcher.fetchList this API
 * URL, a supplier of the built-in defaults and a setter for cached; getCached returns whatever
 * that setter last stored, or null before it has ever run.
 */
package com.zenvolor.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 「常用计算」列表。
 * 格式与 HotTopicsFetcher 相同（pinned、color、sort_order），拉取逻辑也共用它的 fetchList。
 *
 * 接口：GET /calc_api.php?action=list（后台 calc_admin.php 维护）
 */
public final class CalcFetcher {

    public static final String API_URL =
            "https://api.forum-host.example/calc_api.php?action=list";

    /** 最近一次成功拉到的非空列表。 */
    private static List<ToolsFragment.ToolItem> cached;

    private CalcFetcher() {}

    /** 默认条目（网络不可用时的 fallback）。 */
    public static List<ToolsFragment.ToolItem> defaults() {
        // A new ArrayList is built on each call, so a caller can change the returned list without
        // affecting later calls.
        return new ArrayList<>(Arrays.asList(
                new ToolsFragment.ToolItem("插值计算", "线性插值、双线性插值",
                        "https://www.forum-host.example/calc/chazhi.html", false),
                new ToolsFragment.ToolItem("钢筋截面面积", "按直径与根数计算",
                        "https://www.forum-host.example/calc/gangjin.html", false),
                new ToolsFragment.ToolItem("工字钢截面特性", "型号查表与截面参数",
                        "https://www.forum-host.example/calc/gzg.html", false)
        ));
    }

    /** 在主线程回调；失败或列表为空时回调默认条目（fromNetwork=false）。 */
    public static void fetch(final HotTopicsFetcher.Callback cb) {
        // The lambda is the only place in this class that writes cached; when it runs is up to
        // fetchList.
        HotTopicsFetcher.fetchList(API_URL, CalcFetcher::defaults, list -> cached = list, cb);
    }

    public static List<ToolsFragment.ToolItem> getCached() { return cached; }
}
