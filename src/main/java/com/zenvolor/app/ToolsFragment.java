package com.zenvolor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 「工具」页。
 * <p>
 * 账户区含「设置」入口（无论是否登录都可见）。
 */
public class ToolsFragment extends Fragment {

    /**
     * List fields are kept so fetch callbacks and refreshes can swap adapters later; because
     * onDestroyView sets them to null, they also act as "view still exists" flags.
     */
    private RecyclerView listCalc;
    private RecyclerView listClass;
    private RecyclerView listAccount;
    private RecyclerView listHot;

    /**
     * Offline hints under the remote lists: hidden at creation and shown only when a fetch
     * callback reports data that did not come from the remote side.
     */
    private TextView calcHint;
    private TextView classHint;
    private TextView hotHint;

    /**
     * Admin views: applyAdminVisibility sets their visibility from AuthService.isAdmin(), while
     * renderStudents alone decides the hint text and when the hint shows.
     */
    private TextView sectionAdminHeader;
    private RecyclerView listAdmin;

    private TextView sectionStudentsHeader;
    private TextView studentsHint;
    private RecyclerView listStudents;

    /**
     * Countdown views are written only by renderCountdown, which uses countdownDays as the null
     * check for all three.
     */
    private TextView countdownTitle;
    private TextView countdownDays;
    private TextView countdownTarget;

    /** 下拉刷新包裹体。 */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Every section follows the same order: look up its views, show whatever is available
     * synchronously, start an async fetch, then let the callback overwrite it. These fetches are
     * not cancelled, so their callbacks can arrive after onDestroyView has run.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tools, container, false);

        // 下拉刷新工具页
        swipeRefresh = v.findViewById(R.id.toolsSwipe);
        swipeRefresh.setColorSchemeResources(R.color.brand_primary, R.color.brand_accent);
        // Swipe refresh, the long press and scrollToTopAndRefresh all go through
        // refreshAllSections, so they refresh the same set of sections.
        swipeRefresh.setOnRefreshListener(() -> {
            refreshAllSections();
            // 刷新请求异步进行，这里立即停止转圈
            swipeRefresh.setRefreshing(false);
        });

        // 顶部考试倒计时 --------------------------------------------------
        countdownTitle  = v.findViewById(R.id.countdownTitle);
        countdownDays   = v.findViewById(R.id.countdownDays);
        countdownTarget = v.findViewById(R.id.countdownTarget);
        // A cached result is drawn at once so the header is filled while the fetch runs; with no
        // cache the views keep their layout text until renderCountdown is called.
        CountdownFetcher.Result cached = CountdownFetcher.getCached();
        if (cached != null) {
            renderCountdown(cached);
        }
        CountdownFetcher.fetch(this::renderCountdown);

        // 常用计算 -------------------------------------------------------
        calcHint = v.findViewById(R.id.calcHint);
        listCalc = v.findViewById(R.id.listCalc);
        listCalc.setLayoutManager(new LinearLayoutManager(getContext()));
        listCalc.setHasFixedSize(false);
        // 先显示缓存或内置默认项，远程有则覆盖
        List<ToolItem> cachedCalc = CalcFetcher.getCached();
        // Both branches hide the hint, so defaults are not shown as an offline state at this
        // point; only the fetch callback can reveal the hint.
        if (cachedCalc != null && !cachedCalc.isEmpty()) {
            listCalc.setAdapter(new ToolsAdapter(cachedCalc, this::onItemClicked));
            calcHint.setVisibility(View.GONE);
        } else {
            listCalc.setAdapter(new ToolsAdapter(CalcFetcher.defaults(), this::onItemClicked));
            calcHint.setVisibility(View.GONE);
        }
        // The callback replaces the whole adapter instead of updating rows. When fromRemote is
        // false the list came from a local source, so the offline hint appears. A null listCalc
        // means the view was destroyed while the fetch ran.
        CalcFetcher.fetch((list, fromRemote) -> {
            if (listCalc == null) return;
            listCalc.setAdapter(new ToolsAdapter(list, this::onItemClicked));
            if (!fromRemote) {
                calcHint.setVisibility(View.VISIBLE);
                calcHint.setText(R.string.calc_offline);
            } else {
                calcHint.setVisibility(View.GONE);
            }
        });

        // 我的账号 -------------------------------------------------------
        listAccount = v.findViewById(R.id.listAccount);
        listAccount.setLayoutManager(new LinearLayoutManager(getContext()));
        listAccount.setHasFixedSize(false);
        renderAccount();

        // 课程与咨询 -----------------------------------------------------
        classHint = v.findViewById(R.id.classHint);
        listClass = v.findViewById(R.id.listClass);
        listClass.setLayoutManager(new LinearLayoutManager(getContext()));
        listClass.setHasFixedSize(false);
        List<ToolItem> cachedCourses = CoursesFetcher.getCached();
        if (cachedCourses != null && !cachedCourses.isEmpty()) {
            listClass.setAdapter(new ToolsAdapter(cachedCourses, this::onItemClicked));
            classHint.setVisibility(View.GONE);
        } else {
            listClass.setAdapter(new ToolsAdapter(CoursesFetcher.defaults(), this::onItemClicked));
            classHint.setVisibility(View.GONE);
        }
        // Same cache-then-fetch flow as the calculation list, with its own offline string.
        CoursesFetcher.fetch((list, fromRemote) -> {
            if (listClass == null) return;
            listClass.setAdapter(new ToolsAdapter(list, this::onItemClicked));
            if (!fromRemote) {
                classHint.setVisibility(View.VISIBLE);
                classHint.setText(R.string.class_offline);
            } else {
                classHint.setVisibility(View.GONE);
            }
        });

        // 近期热点 -------------------------------------------------------
        hotHint = v.findViewById(R.id.hotHint);
        listHot = v.findViewById(R.id.listHot);
        listHot.setLayoutManager(new LinearLayoutManager(getContext()));
        listHot.setHasFixedSize(false);
        List<ToolItem> cachedHot = HotTopicsFetcher.getCached();
        if (cachedHot != null && !cachedHot.isEmpty()) {
            // Hot topics use onHotItemClicked instead of onItemClicked, so that group items open a
            // second-level screen.
            listHot.setAdapter(new ToolsAdapter(cachedHot, this::onHotItemClicked));
            hotHint.setVisibility(View.GONE);
        } else {
            listHot.setAdapter(new ToolsAdapter(HotTopicsFetcher.defaults(), this::onHotItemClicked));
            hotHint.setVisibility(View.GONE);
        }
        HotTopicsFetcher.fetch((list, fromRemote) -> {
            if (listHot == null) return;
            listHot.setAdapter(new ToolsAdapter(list, this::onHotItemClicked));
            if (!fromRemote) {
                hotHint.setVisibility(View.VISIBLE);
                hotHint.setText(R.string.hot_offline);
            } else {
                hotHint.setVisibility(View.GONE);
            }
        });

        // 管理员专属入口（仅admin可见）
        sectionAdminHeader = v.findViewById(R.id.sectionAdminHeader);
        listAdmin = v.findViewById(R.id.listAdmin);
        sectionStudentsHeader = v.findViewById(R.id.sectionStudentsHeader);
        studentsHint = v.findViewById(R.id.studentsHint);
        listStudents = v.findViewById(R.id.listStudents);
        // The admin list is bound with fixed items for every user; only the visibility set by
        // applyAdminVisibility hides it from non-admins.
        bindList(v, R.id.listAdmin, buildAdminItems());
        listStudents.setLayoutManager(new LinearLayoutManager(getContext()));
        listStudents.setHasFixedSize(false);
        // A cached roster is drawn with authorized set to true before the fetch replaces it;
        // renderStudents is passed directly as the fetch callback taking (list, authorized).
        if (AuthService.isAdmin()) {
            List<StudentsFetcher.Student> cachedStudents = StudentsFetcher.getCached();
            if (cachedStudents != null) {
                renderStudents(cachedStudents, true);
            }
            StudentsFetcher.fetch(this::renderStudents);
        }
        // Runs after all admin views have been looked up, so none of its null checks skip a view
        // here.
        applyAdminVisibility();

        // 滚动轴锁定
        AxisLockTouchHelper.attach(v);

        // 检查更新 + 版本号
        Button btnCheckUpdate = v.findViewById(R.id.btnCheckUpdate);
        TextView versionLabel = v.findViewById(R.id.versionLabel);
        // The version text is set once, at view creation; the refresh paths do not touch it.
        versionLabel.setText("当前版本 " + UpdateChecker.installedLabel());
        btnCheckUpdate.setOnClickListener(btn -> {
            // Disabling the button stops a second check from starting while one is running; the
            // callback re-enables it and restores the label on every outcome.
            btnCheckUpdate.setEnabled(false);
            btnCheckUpdate.setText("检查中…");
            UpdateChecker.check(info -> {
                btnCheckUpdate.setEnabled(true);
                btnCheckUpdate.setText("检查更新");
                // A non-null info opens the update dialog through the activity's fragment manager;
                // null shows an up-to-date toast. If the fragment has no activity or context by
                // then, nothing is shown.
                if (info != null) {
                    FragmentActivity a = getActivity();
                    if (a != null) {
                        UpdateDialogFragment
                                .newInstance(info)
                                .show(a.getSupportFragmentManager(), "update");
                    }
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
                }
            });
        });

        // 官方QQ群入口：打开 QQ 群卡片页
        TextView btnJoinQQ = v.findViewById(R.id.btnJoinQQ);
        btnJoinQQ.setOnClickListener(btn -> MainActivity.openExternal(
                requireContext(),
                "https://qun.qq.com/universal-share/share?ac=1&authKey=YOUR_AUTH_KEY&busi_data=YOUR_BUSI_DATA&data=YOUR_DATA&svctype=4&tempid=h5_group_info"
        ));

        // 长按页面也可以触发工具页刷新
        v.setOnLongClickListener(x -> {
            refreshAllSections();
            Toast.makeText(getContext(), "正在刷新工具页…",
                    Toast.LENGTH_SHORT).show();
            // Returning true consumes the long press, so no further long-click handling runs for
            // the root view.
            return true;
        });

        return v;
    }

    /**
     * Login state can change while another screen is in front, so the account rows and admin
     * visibility are rebuilt on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        renderAccount();
        applyAdminVisibility();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 视图已销毁：清空视图字段，此后才到的回调（倒计时、各列表、退出登录）据此跳过
        listCalc = listClass = listAccount = listHot = listAdmin = listStudents = null;
        calcHint = classHint = hotHint = sectionAdminHeader = sectionStudentsHeader = studentsHint = null;
        countdownTitle = countdownDays = countdownTarget = null;
        swipeRefresh = null;
    }

    /**
     * 登录态切换时调用：刷新账号区与管理员入口的可见性。
     */
    public void onSessionChanged() {
        // Calls that arrive while the fragment is not added are dropped here; the render methods
        // also return early on their own when their views are null.
        if (!isAdded()) return;
        renderAccount();
        applyAdminVisibility();
        // 管理员则立刻拉一次学员列表
        if (AuthService.isAdmin()) {
            // Unlike onCreateView, no cached roster is drawn first; the roster list keeps its
            // current adapter until the callback runs.
            StudentsFetcher.fetch(this::renderStudents);
        }
    }

    /**
     * 平滑滚动到工具页最顶部，并强制刷新所有动态数据（考试倒计时等）。
     */
    public void scrollToTopAndRefresh() {
        // Without a view there is nothing to scroll, and the refresh is skipped as well.
        if (getView() == null) return;
        // 顶部滚动
        NestedScrollView sv = getView().findViewById(R.id.toolsScrollView);
        if (sv != null) sv.smoothScrollTo(0, 0);
        // 强制刷新所有 section（与下拉刷新同等覆盖面）
        refreshAllSections();
    }

    /**
     * Repeats the fetches from onCreateView without the cache step, so the current adapters stay
     * on screen until each callback replaces them. The hint logic in these callbacks is a compact
     * form of the onCreateView callbacks, and the two must be changed together.
     */
    private void refreshAllSections() {
        CountdownFetcher.fetch(this::renderCountdown);
        CalcFetcher.fetch((list, fromRemote) -> {
            if (listCalc == null) return;
            listCalc.setAdapter(new ToolsAdapter(list, this::onItemClicked));
            calcHint.setVisibility(fromRemote ? View.GONE : View.VISIBLE);
            if (!fromRemote) calcHint.setText(R.string.calc_offline);
        });
        CoursesFetcher.fetch((list, fromRemote) -> {
            if (listClass == null) return;
            listClass.setAdapter(new ToolsAdapter(list, this::onItemClicked));
            classHint.setVisibility(fromRemote ? View.GONE : View.VISIBLE);
            if (!fromRemote) classHint.setText(R.string.class_offline);
        });
        HotTopicsFetcher.fetch((list, fromRemote) -> {
            if (listHot == null) return;
            listHot.setAdapter(new ToolsAdapter(list, this::onHotItemClicked));
            hotHint.setVisibility(fromRemote ? View.GONE : View.VISIBLE);
            if (!fromRemote) hotHint.setText(R.string.hot_offline);
        });
        // Non-admins never fetch the roster; renderAccount runs at the end without waiting,
        // because it reads AuthService directly.
        if (AuthService.isAdmin()) {
            StudentsFetcher.fetch(this::renderStudents);
        }
        renderAccount();
    }

    /**
     * 渲染「我的账号」纵向列表：
     * <pre>
     *   未登录：[我的账号（登录）]  [设置]
     *   已登录：[账号 xxx · 点击退出]  [我的收藏]  [我的错题]  [设置]
     * </pre>
     * 「设置」入口在登录与否场景都展示。
     */
    private void renderAccount() {
        // The early return lets onResume, onSessionChanged and the sign-out callback call this
        // without checking the view themselves.
        if (listAccount == null) return;
        List<ToolItem> items = new ArrayList<>(5);
        String u = AuthService.currentUsername();
        if (AuthService.isLoggedIn()) {
            // A logged-in session with a null or empty username shows a generic signed-in label
            // instead of the name.
            String shownName = (u == null || u.isEmpty()) ? "已登录" : u;
            items.add(new ToolItem(
                    getString(R.string.account_signed_in_as, shownName),
                    getString(R.string.account_logout_subtitle),
                    "zenvolor://logout",
                    /* openExternal */ false));
            items.add(new ToolItem("我的收藏", "查看已收藏的题目、知识库和页面",
                    "zenvolor://favorites", false));
            items.add(new ToolItem("我的错题", "查看做错的题目",
                    "zenvolor://wrong", false));
        } else {
            items.add(new ToolItem(getString(R.string.action_login),
                    getString(R.string.account_login_subtitle),
                    "zenvolor://login",
                    /* openExternal */ false));
        }
        // 设置项：登录态与否均展示
        items.add(new ToolItem("设置", "暗色模式、字体大小",
                "zenvolor://settings", false));
        // The row list is rebuilt from scratch on each call, so no stale login or logout row
        // survives a state change: logged in gives four rows, logged out gives two.
        listAccount.setAdapter(new ToolsAdapter(items, this::onItemClicked));
    }

    private void applyAdminVisibility() {
        // The admin views follow the current AuthService state. The students hint is only hidden
        // here; renderStudents decides when it shows.
        int v = AuthService.isAdmin() ? View.VISIBLE : View.GONE;
        if (sectionAdminHeader != null) sectionAdminHeader.setVisibility(v);
        if (listAdmin != null) listAdmin.setVisibility(v);
        if (sectionStudentsHeader != null) sectionStudentsHeader.setVisibility(v);
        if (studentsHint != null && v == View.GONE) studentsHint.setVisibility(v);
        if (listStudents != null) listStudents.setVisibility(v);
    }

    /** 切换到结果数据（成功或失败）时更新倒计时区。 */
    private void renderCountdown(CountdownFetcher.Result r) {
        // Only countdownDays is checked, because onDestroyView nulls all three countdown fields
        // together.
        if (countdownDays == null) return;
        // A null or failed result, including a failed refresh after a good one, replaces any
        // countdown on screen with the loading text.
        if (r == null || !r.success) {
            // 拉取失败：显示「加载中…」+ 占位数字
            countdownTitle.setText(getString(R.string.splash_countdown_loading));
            countdownDays.setText("—");
            countdownTarget.setText("");
            return;
        }
        countdownTitle.setText("距离考试还有");
        // Hours are shown only when positive: days 12 with hours 5 gives "12 天 5 小时", while hours
        // 0 gives "12 天".
        if (r.hours > 0) {
            countdownDays.setText(r.days + " 天 " + r.hours + " 小时");
        } else {
            countdownDays.setText(r.days + " 天");
        }
        if (r.target != null) {
            countdownTarget.setText("考试时间：" + r.target);
        } else {
            countdownTarget.setText("");
        }
    }

    /**
     * Finds the list under root by id, gives it a vertical layout and an adapter whose clicks go
     * to onItemClicked; here it is used only for the admin list.
     */
    private void bindList(View root, int listId, List<ToolItem> items) {
        RecyclerView rv = root.findViewById(listId);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(new ToolsAdapter(items, this::onItemClicked));
        rv.setHasFixedSize(false);
    }

    /** 写入学员列表。仅 admin 调用。 */
    private void renderStudents(List<StudentsFetcher.Student> stu, boolean authorized) {
        // This is also the StudentsFetcher callback, so it must return quietly once the view is
        // gone.
        if (studentsHint == null || listStudents == null) return;
        // Unauthorized and empty results both show a hint and install an empty adapter, which
        // clears rows left over from an earlier fetch.
        if (!authorized) {
            // 无权限：显示提示并清空列表
            studentsHint.setVisibility(View.VISIBLE);
            studentsHint.setText(R.string.students_unauth);
            listStudents.setAdapter(new ToolsAdapter(new ArrayList<>(), this::onItemClicked));
            return;
        }
        if (stu.isEmpty()) {
            studentsHint.setVisibility(View.VISIBLE);
            studentsHint.setText(R.string.students_empty);
            listStudents.setAdapter(new ToolsAdapter(new ArrayList<>(), this::onItemClicked));
            return;
        }
        studentsHint.setVisibility(View.GONE);
        List<ToolItem> list = new ArrayList<>(stu.size());
        // Each student becomes an in-app ToolItem with its progress URL, so a tap reaches
        // MainActivity.openUrl through onItemClicked.
        for (StudentsFetcher.Student st : stu) {
            list.add(new ToolItem(
                    st.displayName,
                    st.detailLine(),
                    st.progressUrl(),
                    /* openExternal */ false
            ));
        }
        listStudents.setAdapter(new ToolsAdapter(list, this::onItemClicked));
    }

    /**
     * App-internal URLs are matched first, one by one, each returning once handled; any other URL
     * goes to external or in-app opening according to item.openExternal.
     */
    private void onItemClicked(ToolItem item) {
        if (getContext() == null) return;
        // 内部协议：点登录/退出直接调 Activity 的登录入口
        if ("zenvolor://login".equals(item.url)) {
            FragmentActivity a = getActivity();
            // Login is started only when the host is MainActivity; under any other activity the
            // tap does nothing.
            if (a instanceof MainActivity) ((MainActivity) a).launchLogin();
            return;
        }
        if ("zenvolor://logout".equals(item.url)) {
            confirmAndSignOut();
            return;
        }
        // 设置页
        if ("zenvolor://settings".equals(item.url)) {
            startActivity(new Intent(getContext(), SettingsActivity.class));
            return;
        }
        // 个人中心功能入口
        if ("zenvolor://favorites".equals(item.url)) {
            startActivity(new Intent(getContext(), FavoritesActivity.class));
            return;
        }
        if ("zenvolor://wrong".equals(item.url)) {
            startActivity(new Intent(getContext(), WrongQuestionsActivity.class));
            return;
        }
        if (item.openExternal) {
            MainActivity.openExternal(getContext(), item.url);
        } else {
            MainActivity.openUrl(getContext(), item.url, item.title);
        }
    }

    /**
     * 「近期热点」入口点击：
     * <ul>
     *   <li>一级（isGroup）→ 拉起 HotTopicGroupActivity 显示其二级 chips</li>
     *   <li>普通项 → 沿用通用规则（外链走浏览器 / 内链走 MainActivity）</li>
     * </ul>
     */
    private void onHotItemClicked(ToolItem item) {
        if (getContext() == null) return;
        // A group needs a non-null, non-empty children list; a group item without children falls
        // through and is opened like a normal item. Children travel to the next screen as JSON
        // built by HotTopicsFetcher.
        if (item.isGroup && item.children != null && !item.children.isEmpty()) {
            Intent it = new Intent(getContext(),
                    HotTopicGroupActivity.class);
            it.putExtra(HotTopicGroupActivity.EXTRA_TITLE, item.title);
            it.putExtra(HotTopicGroupActivity.EXTRA_CHILDREN_JSON,
                    HotTopicsFetcher.childrenToJson(item.children));
            startActivity(it);
            return;
        }
        if (item.openExternal) {
            MainActivity.openExternal(getContext(), item.url);
        } else {
            MainActivity.openUrl(getContext(), item.url, item.title);
        }
    }

    /**
     * Sign-out starts only from the positive button; cancel just closes the dialog.
     */
    private void confirmAndSignOut() {
        if (getContext() == null) return;
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.account_logout_confirm)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_confirm, (d, w) -> {
                    // After AuthService finishes, every WebFragment reloads its initial page and
                    // MainActivity is told; the account and admin views are then rebuilt even
                    // without an activity, since both methods null-check their views.
                    AuthService.signOut(() -> {
                        FragmentActivity a = getActivity();
                        if (a != null) {
                            // 所有 WebFragment 重新加载初始页
                            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                                if (f instanceof WebFragment) {
                                    ((WebFragment) f).reloadInitialUrl();
                                }
                            }
                            // 通知 MainActivity 已退出登录
                            if (a instanceof MainActivity) ((MainActivity) a).onSignOut();
                        }
                        renderAccount();
                        applyAdminVisibility();
                    });
                })
                .show();
    }

    /**
     * Six admin entries share one base address, with each page path appended to it; all open
     * in-app. The entries are copied into an ArrayList, which can be changed.
     */
    private List<ToolItem> buildAdminItems() {
        String p = "https://admin.example";
        return new ArrayList<>(Arrays.asList(
                new ToolItem(getString(R.string.tool_bind_progress),    "绑定学员、填写学习进度",
                        p + "/wdalert/admin.php", false),
                new ToolItem(getString(R.string.tool_kb_admin),         "知识库管理（含考试日期设定）",
                        p + "/docs_admin.php",   false),
                new ToolItem(getString(R.string.tool_course_admin),     "课程管理后台",
                        p + "/admin.php",        false),
                new ToolItem("课程与咨询管理",                            "在网站后台管理“工具/课程与咨询”列表",
                        p + "/courses_admin.php", false),
                new ToolItem(getString(R.string.tool_calc_admin),       "在网站后台管理“工具/常用计算”列表",
                        p + "/calc_admin.php",   false),
                new ToolItem(getString(R.string.tool_hot_admin),        "在网站后台管理“工具/近期热点问题”列表",
                        p + "/hottopics_admin.php", false)
        ));
    }

    /** 单个工具入口模型。 */
    static class ToolItem {
        /**
         * All fields are final and set in the full constructor; the shorter constructors only
         * supply defaults.
         */
        public final String title;
        public final String subtitle;
        /** URL；如果以 zenvolor:// 开头则为 app 内部协议（登录、退出、设置等）。 */
        public final String url;
        public final boolean openExternal;

        /**
         * Pinned rows get a pin prefix and a tinted background in ToolsAdapter.
         */
        public final boolean pinned;      // 是否置顶
        @Nullable
        public final String  colorHex;    // 可选强调色，例如 "#ef4444"
        public final int     sortOrder;   // 分组内排序，默认 100

        /** 是否为一级图标（点击进二级页面）。 */
        public final boolean isGroup;
        /** 一级图标的二级 chip 列表。 */
        @Nullable
        public final List<ToolItem> children;

        /**
         * Plain entry: not pinned, no colour, sortOrder 100, not a group and no children.
         */
        public ToolItem(String title, String subtitle, String url, boolean openExternal) {
            this(title, subtitle, url, openExternal, false, null, 100, false, null);
        }

        /**
         * Styled entry without group data: isGroup is false and children is null.
         */
        public ToolItem(String title, String subtitle, String url, boolean openExternal,
                        boolean pinned, @Nullable String colorHex, int sortOrder) {
            this(title, subtitle, url, openExternal, pinned, colorHex, sortOrder, false, null);
        }

        public ToolItem(String title, String subtitle, String url, boolean openExternal,
                        boolean pinned, @Nullable String colorHex, int sortOrder,
                        boolean isGroup,
                        @Nullable List<ToolItem> children) {
            this.title = title;
            this.subtitle = subtitle;
            this.url = url;
            this.openExternal = openExternal;
            this.pinned = pinned;
            this.colorHex = colorHex;
            this.sortOrder = sortOrder;
            this.isGroup = isGroup;
            this.children = children;
        }
    }

    /**
     * Row click callback; onItemClicked and onHotItemClicked both match it through method
     * references.
     */
    interface OnItemClick { void onClick(ToolItem item); }

    static class ToolsAdapter extends RecyclerView.Adapter<ToolsAdapter.VH> {
        private final List<ToolItem> data;
        private final OnItemClick cb;
        /**
         * The list is stored as given; callers build a new adapter for new data instead of
         * changing the list and notifying.
         */
        ToolsAdapter(List<ToolItem> data, OnItemClick cb) { this.data = data; this.cb = cb; }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tool, parent, false);
            return new VH(view);
        }

        /**
         * Rows are recycled, so each visual property is set on every bind; otherwise a row reused
         * from a pinned or coloured item would keep its prefix, colour or background.
         */
        @Override
        public void onBindViewHolder(@NonNull VH h, int i) {
            // isGroup is checked before pinned, so a pinned group shows only the folder prefix.
            ToolItem it = data.get(i);
            // 一级图标（isGroup=true）追加 📂 前缀以示可展开；置顶项追加 📌。
            if (it.isGroup) {
                h.title.setText("📂  " + it.title);
            } else if (it.pinned) {
                h.title.setText("📌  " + it.title);
            } else {
                h.title.setText(it.title);
            }
            if (it.subtitle == null || it.subtitle.isEmpty()) {
                h.subtitle.setVisibility(View.GONE);
            } else {
                h.subtitle.setVisibility(View.VISIBLE);
                h.subtitle.setText(it.subtitle);
            }
            // 强调色：未指定时回退到品牌主色；指定时左色条 + 标题染色
            int defaultAccent = h.itemView.getResources().getColor(R.color.brand_primary);
            int defaultTitle  = h.itemView.getResources().getColor(R.color.text_primary);
            // A missing or unparsable colour gives null here, and the bar and title fall back to
            // the brand and text defaults.
            Integer parsed = parseColor(it.colorHex);
            int accent = parsed != null ? parsed : defaultAccent;
            h.accent.setBackgroundColor(accent);
            h.title.setTextColor(parsed != null ? parsed : defaultTitle);
            // 置顶项微调背景色，加一点视觉权重；普通项用系统 ripple 反馈
            if (it.pinned) {
                // 叠加一层约 8% 不透明的 accent
                int tint = (20 << 24) | (accent & 0x00FFFFFF);
                // Alpha 20 out of 255 is combined with the accent's RGB bits; for example, accent
                // 0xFF112233 gives 0x14112233.
                h.itemView.setBackgroundColor(tint);
            } else {
                // 回到列表项默认 ripple 背景，避免 setBackgroundColor 永久覆盖
                h.itemView.setBackgroundResource(android.R.color.transparent);
                // 读取主题的 selectableItemBackground 作为 ripple
                int[] attrs = new int[] { android.R.attr.selectableItemBackground };
                // Resolves the theme's selectableItemBackground to a resource id; an id of 0 means
                // the theme has none, and the transparent background set above stays.
                TypedArray a = h.itemView.getContext().obtainStyledAttributes(attrs);
                int rippleRes = a.getResourceId(0, 0);
                a.recycle();
                if (rippleRes != 0) h.itemView.setBackgroundResource(rippleRes);
            }
            // The listener captures this position's item and is replaced on every bind, so a
            // recycled row never fires for its old item.
            h.itemView.setOnClickListener(v -> cb.onClick(it));
        }

        @Override public int getItemCount() { return data.size(); }

        /** 解析 "#rrggbb" 或 "#rgb"；非法（含空）返回 null。 */
        private static Integer parseColor(@Nullable String hex) {
            // Null or blank input gives null; a missing '#' is added, then three-digit shorthand
            // is doubled, so "abc" becomes "#abc" and then "#aabbcc".
            if (hex == null) return null;
            String s = hex.trim();
            if (s.isEmpty()) return null;
            if (!s.startsWith("#")) s = "#" + s;
            if (s.length() == 4) { // #rgb -> #rrggbb
                StringBuilder sb = new StringBuilder("#");
                for (int i = 1; i < 4; i++) { char c = s.charAt(i); sb.append(c).append(c); }
                s = sb.toString();
            }
            // Color.parseColor throws IllegalArgumentException for input it cannot read, such as
            // the five-character "#abcd"; the catch turns that into null.
            try { return Color.parseColor(s); }
            catch (IllegalArgumentException e) { return null; }
        }

        /**
         * Holds the title, subtitle and accent views found once for each inflated item_tool row,
         * so binding does not look them up again.
         */
        static class VH extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView subtitle;
            final View accent;
            VH(@NonNull View v) {
                super(v);
                title = v.findViewById(R.id.itemTitle);
                subtitle = v.findViewById(R.id.itemSubtitle);
                accent = v.findViewById(R.id.itemAccent);
            }
        }
    }
}
