/*
 * Tests the Tools tab. Its lists and countdown are filled from the stub site or from built-in
 * defaults, its account and admin rows follow the sign-in state, and it holds the update check and
 * download and the touch handling inside the pager. Most tests open the tab through openTools,
 * which keeps the activity in a field, and reach rows through title and click, which wait for the
 * row's view holder first. Tests that edit the stub data restore it in finally, because the site
 * object is static and lives across tests. Some tests call the fetchers directly with callbacks to
 * check their results apart from the UI.
 */
package com.zenvolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ToolsFragmentTest extends AppTestBase {

    /**
     * Set by openTools. Any test that reads it must call openTools first.
     */
    MainActivity activity;

    View openTools() throws Exception {
        // ACTION_VIEW with target_tab 3 opens straight onto the Tools tab, so its fragment and
        // view exist as soon as setup returns.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).putExtra("target_tab", 3)).setup().get();
        settle();
        return MainActivityTest.tab(activity, 3).requireView();
    }

    static RecyclerView list(View root, int id) {
        return root.findViewById(id);
    }

    static String title(RecyclerView rv, int pos) throws Exception {
        // waitFor keeps the main looper running until the row is laid out. A row that is never
        // laid out ends in the timeout.
        waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView
                .findViewById(R.id.itemTitle)).getText().toString();
    }

    static void click(RecyclerView rv, int pos) throws Exception {
        waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // settle lets whatever the click started, such as activities, dialogs or posted updates,
        // land before the caller checks.
        settle();
    }

    static Intent nextStarted() {
        // Each call takes one recorded launch off the application's list, so repeated calls see
        // successive launches. It returns null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void listsAndCountdownComeFromTheSitePinnedFirst() throws Exception {
        View root = openTools();
        RecyclerView calc = list(root, R.id.listCalc);
        // Waits for the site's three entries, since the list is filled only when the fetch
        // arrives.
        waitFor(() -> calc.getAdapter().getItemCount() == 3);
        // The first entry carries a pin prefix. Pinned entries come first and are marked in their
        // title.
        assertEquals("📌  荷载组合", title(calc, 0));
        assertEquals("插值计算", title(calc, 1));
        assertEquals("截面惯性矩", title(calc, 2));
        // The offline hint stays hidden because the site answered.
        assertEquals(View.GONE, root.findViewById(R.id.calcHint).getVisibility());
        RecyclerView hot = list(root, R.id.listHot);
        waitFor(() -> hot.getAdapter().getItemCount() == 2);
        // A folder prefix marks a hot topic that is a group of other topics.
        assertEquals("📂  2026 考试真题回忆", title(hot, 0));
        assertEquals("2027 强化班", title(list(root, R.id.listClass), 0));

        TextView days = root.findViewById(R.id.countdownDays);
        waitFor(() -> days.getText().toString().contains("天"));
        assertEquals("考试时间：2027-10-23 08:30",
                ((TextView) root.findViewById(R.id.countdownTarget)).getText().toString());
    }

    @Test
    public void withoutTheProxyListsFallBackToDefaultsWithOfflineHints() throws Exception {
        // With the proxy off, requests go direct and do not reach the stub site. restartApp
        // applies this before the activity is created.
        saveProxy(false);
        restartApp();
        View root = openTools();
        TextView hint = root.findViewById(R.id.calcHint);
        waitFor(() -> hint.getVisibility() == View.VISIBLE);
        assertEquals("无法连接服务器，显示内置条目", hint.getText().toString());
        // When the site cannot be reached, the first row is the first built-in default.
        assertEquals(CalcFetcher.defaults().get(0).title, title(list(root, R.id.listCalc), 0));
        waitFor(() -> root.findViewById(R.id.classHint).getVisibility() == View.VISIBLE);
        waitFor(() -> root.findViewById(R.id.hotHint).getVisibility() == View.VISIBLE);
        // The countdown title keeps its loading text when its fetch fails.
        assertEquals("考试倒计时加载中…",
                ((TextView) root.findViewById(R.id.countdownTitle)).getText().toString());
    }

    @Test
    public void emptySiteListDeliversDefaultsAndKeepsTheLastGoodList() throws Exception {
        List<Object[]> got = new ArrayList<>();
        // The callback gets the items and whether they came from the site. The stub's normal list
        // gives true.
        CoursesFetcher.fetch((items, remote) -> got.add(new Object[] {items, remote}));
        waitFor(() -> got.size() == 1);
        assertEquals(true, got.get(0)[1]);
        JSONArray saved = site.data.getJSONObject("lists").getJSONArray("courses");
        // An empty array stands in for the site's list, and finally puts the saved one back.
        site.data.getJSONObject("lists").put("courses", new JSONArray());
        try {
            CoursesFetcher.fetch((items, remote) -> got.add(new Object[] {items, remote}));
            waitFor(() -> got.size() == 2);
        } finally {
            site.data.getJSONObject("lists").put("courses", saved);
        }
        // An empty site list counts as a miss. The callback gets the defaults with remote false,
        // while getCached still returns the last good site list.
        assertEquals(false, got.get(1)[1]);
        assertEquals(CoursesFetcher.defaults().size(), ((List<?>) got.get(1)[0]).size());
        assertEquals("2027 强化班", CoursesFetcher.getCached().get(0).title);
    }

    @Test
    public void passedExamCountsDownToZero() throws Exception {
        // An exam time that has already passed, restored in finally.
        site.data.getJSONObject("exam").put("exam_time", "2025-10-25 08:30");
        CountdownFetcher.Result[] got = new CountdownFetcher.Result[1];
        try {
            CountdownFetcher.fetch(r -> got[0] = r);
            waitFor(() -> got[0] != null);
        } finally {
            site.data.getJSONObject("exam").put("exam_time", "2027-10-23 08:30");
        }
        // The fetch still succeeds, but days and hours stop at zero instead of going negative, and
        // target echoes the site's string.
        assertTrue(got[0].success);
        assertEquals(0, got[0].days);
        assertEquals(0, got[0].hours);
        assertEquals("2025-10-25 08:30", got[0].target);
    }

    @Test
    public void hotTopicGroupOpensItsChildren() throws Exception {
        RecyclerView hot = list(openTools(), R.id.listHot);
        waitFor(() -> hot.getAdapter().getItemCount() == 2);
        // A group row starts HotTopicGroupActivity. The captured intent is then used to build that
        // activity and check its two children.
        click(hot, 0);
        Intent group = nextStarted();
        assertEquals(HotTopicGroupActivity.class.getName(), group.getComponent().getClassName());
        HotTopicGroupActivity g = Robolectric.buildActivity(HotTopicGroupActivity.class, group).setup().get();
        RecyclerView children = g.findViewById(R.id.hotGroupList);
        assertEquals(2, children.getAdapter().getItemCount());
        assertEquals("2026 考试真题回忆", g.getSupportActionBar().getTitle());
        click(children, 1);
        Intent page = nextStarted();
        assertEquals(SimpleWebActivity.class.getName(), page.getComponent().getClassName());
        // A child topic opens SimpleWebActivity, with its page passed in the url extra.
        assertEquals("https://www.quizhub.example/thread-102.html", page.getStringExtra("url"));
    }

    @Test
    public void accountRowsFollowTheLoginAndSignOutNeedsConfirmation() throws Exception {
        View root = openTools();
        RecyclerView account = list(root, R.id.listAccount);
        // Signed out, the list has two rows. The first switches the pager to tab 1 and the second
        // opens the settings.
        assertEquals(2, account.getAdapter().getItemCount());
        assertEquals("我的账号（登录）", title(account, 0));
        click(account, 0);
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());
        click(account, 1);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        signIn("zhangsan", "zs-2026");
        // signIn only sets cookies, and setLoggedIn records the name. onSessionChanged makes the
        // tab rebuild its rows, which number four once signed in.
        AuthService.setLoggedIn("张三");
        ((ToolsFragment) MainActivityTest.tab(activity, 3)).onSessionChanged();
        settle();
        assertEquals(4, account.getAdapter().getItemCount());
        assertEquals("账号 张三", title(account, 0));
        click(account, 1);
        assertEquals(FavoritesActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(account, 2);
        assertEquals(WrongQuestionsActivity.class.getName(), nextStarted().getComponent().getClassName());

        click(account, 0);
        // Signing out asks for confirmation first. The positive button confirms, and the sign-out
        // then finishes in the background, hence waitFor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !AuthService.isLoggedIn());
        settle();
        assertEquals(null, AuthService.currentUsername());
        assertEquals("我的账号（登录）", title(account, 0));
        // Signing out also brings back the login banner on the main screen and reloads tab 1 at
        // URL_TIKU.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginBanner).getVisibility());
        assertEquals(MainActivity.URL_TIKU, MainActivityTest.web(activity, 1).getLastLoadedUrl());
    }

    @Test
    public void adminSeesAdminEntriesAndStudents() throws Exception {
        // Signs in before opening the tab, so the admin session is already present when the tab
        // first binds.
        signIn("wanglaoshi", "wl-2026");
        View root = openTools();
        assertEquals(View.VISIBLE, root.findViewById(R.id.sectionAdminHeader).getVisibility());
        // The students adapter may be null until its fetch arrives, so the check waits for it as
        // well as for the two rows.
        assertEquals(6, list(root, R.id.listAdmin).getAdapter().getItemCount());
        RecyclerView students = list(root, R.id.listStudents);
        waitFor(() -> students.getAdapter() != null && students.getAdapter().getItemCount() == 2);
        assertEquals("张三", title(students, 0));
        // The subtitle joins the account, the progress and the last study date with middle dots.
        assertEquals("账号 zhangsan · 进度 45% · 最近学习 2026-12-10", ((TextView) students
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.itemSubtitle)).getText());
        click(students, 0);
        // Clicking a student opens the progress page with that student's id in the query string.
        assertEquals(MainActivity.URL_PROGRESS + "?student=s1001", nextStarted().getStringExtra("url"));
    }

    @Test
    public void studentHintsTellEmptyFromRefused() throws Exception {
        signIn("zhaolaoshi", "zl-2026");
        View root = openTools();
        TextView hint = root.findViewById(R.id.studentsHint);
        // This account is an admin with no students, so the hint shows the empty message rather
        // than an error.
        waitFor(() -> "暂无绑定的学员".equals(hint.getText().toString()));

        // A bad session cookie makes the site refuse. The hint must tell this apart from an empty
        // list, and the list must be cleared.
        CookieManager.getInstance().setCookie(MainActivity.URL_TIKU, "qh_session=expired");
        ((ToolsFragment) MainActivityTest.tab(activity, 3)).onSessionChanged();
        waitFor(() -> hint.getText().toString().startsWith("无权查看学员列表"));
        assertEquals(0, list(root, R.id.listStudents).getAdapter().getItemCount());

        // A non-admin session hides the admin header and hint. This is asserted without settling,
        // so the hiding happens inside onSessionChanged itself.
        signIn("zhangsan", "zs-2026");
        ((ToolsFragment) MainActivityTest.tab(activity, 3)).onSessionChanged();
        assertEquals(View.GONE, root.findViewById(R.id.sectionAdminHeader).getVisibility());
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void checkUpdateSaysUpToDateOrOffersAndInstallsTheDownload() throws Exception {
        View root = openTools();
        root.findViewById(R.id.btnCheckUpdate).performClick();
        // With the site's default listing, the check reports that the app is up to date.
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        site.data.getJSONObject("version").put("versionCode", 32).put("versionName", "2.0.4");
        try {
            root.findViewById(R.id.btnCheckUpdate).performClick();
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("update") != null);
        } finally {
            site.data.getJSONObject("version").put("versionCode", 31).put("versionName", "2.0.3");
        }
        settle();
        // Exactly one fragment carries the update tag, so a second check must not stack another
        // dialog.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(x -> "update".equals(x.getTag())).count());
        UpdateDialogFragment dialog = (UpdateDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("update");
        // getRootView from a known button reaches the dialog's content, so the other views can be
        // found from it.
        View content = dialog.getDialog().findViewById(R.id.btnUpdate).getRootView();
        assertEquals("发现新版本 v2.0.4",
                ((TextView) content.findViewById(R.id.updateTitle)).getText().toString());
        content.findViewById(R.id.btnUpdate).performClick();
        Intent[] install = new Intent[1];
        // The download runs in the background. The lambda stores the intent it finds, so the test
        // gets the install intent once the download ends.
        waitFor(() -> (install[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The APK is handed over through the app's FileProvider authority, with the
        // package-archive MIME type.
        assertEquals("com.zenvolor.app.fileprovider", install[0].getData().getAuthority());
        assertEquals("100%", ((TextView) content.findViewById(R.id.updateProgressText)).getText().toString());
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk");
        // The cached update.apk must have the same length as the stub's file, which shows the
        // download was complete.
        assertEquals(new File(System.getProperty("stubs.dir", "stubs"), "data/zenvolor-update.apk").length(),
                apk.length());
    }

    @Test
    public void aBuildAtTheListedVersionIsUpToDate() throws Exception {
        // Sets the installed build to match the listing. restartApp makes the app start again with
        // it.
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.zenvolor.app");
        installed.versionCode = 32;
        installed.versionName = "2.0.4";
        site.data.getJSONObject("version").put("versionCode", 32).put("versionName", "2.0.4");
        try {
            restartApp();
            View root = openTools();
            assertEquals("当前版本 v2.0.4 (build 32)",
                    ((TextView) root.findViewById(R.id.versionLabel)).getText().toString());
            root.findViewById(R.id.btnCheckUpdate).performClick();
            waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            site.data.getJSONObject("version").put("versionCode", 31).put("versionName", "2.0.3");
        }
        // Equal versions mean up to date, so no update dialog is added.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("update"));
    }

    @Test
    public void answersThatArriveAfterThePageIsGoneAreDropped() throws Exception {
        signIn("zhangsan", "zs-2026");
        View root = openTools();
        ToolsFragment tools = (ToolsFragment) MainActivityTest.tab(activity, 3);
        click(list(root, R.id.listAccount), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An exam time that cannot be parsed makes the countdown fetch fail, as the success check
        // below shows.
        site.data.getJSONObject("exam").put("exam_time", "unset");
        CountdownFetcher.Result[] last = new CountdownFetcher.Result[1];
        try {
            tools.scrollToTopAndRefresh();
            // commitNow removes the fragment at once, while the refresh it started may still be in
            // flight. settle then runs any late answers, which must leave the signed-out state
            // alone.
            activity.getSupportFragmentManager().beginTransaction().remove(tools).commitNow();
            CountdownFetcher.fetch(r -> last[0] = r);
            waitFor(() -> last[0] != null);
            settle();
        } finally {
            site.data.getJSONObject("exam").put("exam_time", "2027-10-23 08:30");
        }
        assertFalse(last[0].success);
        assertFalse(AuthService.isLoggedIn());
    }

    @Test
    public void qqGroupOpensOutsideTheApp() throws Exception {
        openTools().findViewById(R.id.btnJoinQQ).performClick();
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The group link leaves the app as an ACTION_VIEW intent for an outside host.
        assertEquals("qun.qq.com", i.getData().getHost());
    }

    @Test
    public void dragsOnToolsLockToTheirFirstAxis() throws Exception {
        View root = openTools();
        RecyclerView calc = list(root, R.id.listCalc);
        // Child 0 of ViewPager2 is its inner RecyclerView, the parent whose intercept state the
        // calc list may lock.
        ViewGroup pagerList = (ViewGroup) ((ViewPager2) activity.findViewById(R.id.pager)).getChildAt(0);
        // A mostly vertical drag must make the parent stop intercepting. The later mostly
        // horizontal drag, from a fresh DOWN, must leave the pager free to take it.
        drag(calc, 0, 120);
        assertTrue(disallowsIntercept(pagerList));
        drag(calc, 200, 10);
        assertFalse(disallowsIntercept(pagerList));
    }

    static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Sends a DOWN at (20, 20), then a MOVE by dx, dy 50 ms later. No UP is sent, so the
        // gesture stays open for the check.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20 + dx, 20 + dy, 0));
    }

    static boolean disallowsIntercept(ViewGroup g) throws Exception {
        // The disallow state has no public getter, so the private flag field is read by reflection
        // and a single bit of it is tested.
        Field f = ViewGroup.class.getDeclaredField("mGroupFlags");
        f.setAccessible(true);
        return (f.getInt(g) & 0x80000) != 0;
    }
}
