/*
 * Provides the list of courses and enquiries in the same way as CalcFetcher. fetch passes this API
 * URL, a defaults supplier and a setter for cached to HotTopicsFetcher.fetchList. getCached
 * returns what that setter last stored, or null if it has never run.
 */
package com.zenvolor.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 「课程与咨询」列表。
 * 格式与 HotTopicsFetcher 相同（pinned、color、sort_order），拉取逻辑也共用它的 fetchList。
 *
 * 接口：GET /courses_api.php?action=list（后台 courses_admin.php 维护）
 */
public final class CoursesFetcher {

    public static final String API_URL =
            "https://api.forum-host.example/courses_api.php?action=list";

    /** 最近一次成功拉到的非空列表。 */
    private static List<ToolsFragment.ToolItem> cached;

    private CoursesFetcher() {}

    /** 默认条目（网络不可用时的 fallback）。 */
    public static List<ToolsFragment.ToolItem> defaults() {
        // Each call returns a new, modifiable list, so changes made by one caller never reach the
        // next call.
        return new ArrayList<>(Arrays.asList(
                new ToolsFragment.ToolItem("强化班", "系统强化课程",
                        "https://www.forum-host.example/course/qianghua.html", false),
                new ToolsFragment.ToolItem("冲刺班", "考前冲刺课程",
                        "https://www.forum-host.example/course/chongci.html", false),
                new ToolsFragment.ToolItem("答疑咨询", "报名与课程咨询",
                        "https://www.forum-host.example/course/zixun.html", false)
        ));
    }

    /** 在主线程回调；失败或列表为空时回调默认条目（fromNetwork=false）。 */
    public static void fetch(final HotTopicsFetcher.Callback cb) {
        // The setter lambda is this class's only write to cached; fetchList decides whether and
        // when to call it.
        HotTopicsFetcher.fetchList(API_URL, CoursesFetcher::defaults, list -> cached = list, cb);
    }

    public static List<ToolsFragment.ToolItem> getCached() { return cached; }
}
