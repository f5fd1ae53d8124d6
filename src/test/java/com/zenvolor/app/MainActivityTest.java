/*
 * Drives the main screen under Robolectric. Each test launches MainActivity against the stub site
 * that the base class set up, then works its tabs, intents, WebView callbacks and banners, and
 * checks the pager position, the action bar subtitle, the loaded URLs and the session state. The
 * static helpers launch, tab and web are shared with the other test classes, which reach tabs
 * through the same fragment tags. Tests that need a session call signIn first, so the
 * CookieManager holds the site's cookies before the app looks for them.
 */
package com.zenvolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTestBase {

    /**
     * Builds the activity from a launcher intent, so it starts as the home screen would start it.
     * settle then lets posted work, such as tab loading and background fetches, land before the
     * caller asserts.
     */
    static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        return c;
    }

    static Fragment tab(MainActivity a, int i) {
        // ViewPager2's FragmentStateAdapter tags each page fragment with "f" plus its item id,
        // which is the position when ids are left at their defaults. So tab(a, 3) finds the fourth
        // page. It returns null for a page that has not been created yet.
        return a.getSupportFragmentManager().findFragmentByTag("f" + i);
    }

    static ShadowWebView web(MainActivity a, int i) {
        // requireView throws if the tab has no view yet. Callers pass only tabs 0 to 2, the tabs
        // that hold a WebView.
        return shadowOf((WebView) tab(a, i).requireView().findViewById(R.id.webView));
    }

    @Test
    public void launcherShowsFourTabsAndTargetTabSwitches() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        BottomNavigationView nav = a.findViewById(R.id.bottomNav);
        ViewPager2 pager = a.findViewById(R.id.pager);
        // Four nav items pair with four pager pages. Tab 3 is a native ToolsFragment, not a web
        // page.
        assertEquals(4, nav.getMenu().size());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("论坛", a.getSupportActionBar().getSubtitle());
        assertEquals(MainActivity.URL_FORUM, web(a, 0).getLastLoadedUrl());
        assertEquals(MainActivity.URL_PROGRESS, web(a, 2).getLastLoadedUrl());
        assertTrue(tab(a, 3) instanceof ToolsFragment);

        // newIntent hands the intent to the running activity, so the tab switches without the
        // activity being recreated.
        c.newIntent(new Intent(a, MainActivity.class).putExtra("target_tab", 3));
        assertEquals(3, pager.getCurrentItem());
        assertEquals("工具", a.getSupportActionBar().getSubtitle());
        assertEquals(R.id.nav_tools, nav.getSelectedItemId());
        // With four tabs the valid indexes are 0 to 3. Target 7 must be ignored, so the pager
        // stays on tab 3 from the previous intent.
        c.newIntent(new Intent(a, MainActivity.class).putExtra("target_tab", 7));
        assertEquals(3, pager.getCurrentItem());

        // Selecting a nav item must also move the pager, which keeps the two in step in this
        // direction as well.
        nav.setSelectedItemId(R.id.nav_tiku);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("题库", a.getSupportActionBar().getSubtitle());
    }

    @Test
    public void shortcutIntentOpensItsTab() throws Exception {
        // An ACTION_VIEW intent without the launcher category, as a shortcut sends, must still
        // honour target_tab when the activity is created, not only in onNewIntent.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).putExtra("target_tab", 1)).setup().get();
        settle();
        assertEquals(1, ((ViewPager2) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("题库", a.getSupportActionBar().getSubtitle());
    }

    @Test
    public void longPressNavItemReturnsTabHome() throws Exception {
        MainActivity a = launch().get();
        WebView forum = tab(a, 0).requireView().findViewById(R.id.webView);
        // Loading another page first makes the long-press reload visible. Otherwise the last
        // loaded URL would already be the home URL.
        forum.loadUrl("https://www.quizhub.example/thread-36.html");
        a.findViewById(R.id.bottomNav).findViewById(R.id.nav_forum).performLongClick();
        assertEquals(MainActivity.URL_FORUM, shadowOf(forum).getLastLoadedUrl());
        assertEquals("已返回论坛首页", ShadowToast.getTextOfLatestToast());
        // The Tools tab has no WebView, so only its toast is checked.
        a.findViewById(R.id.bottomNav).findViewById(R.id.nav_tools).performLongClick();
        assertEquals("已刷新工具页", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginBannerLeadsToQuestionBankAndHidesWhenSignedIn() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        TextView banner = a.findViewById(R.id.loginBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(1, ((ViewPager2) a.findViewById(R.id.pager)).getCurrentItem());

        // signIn only fills the CookieManager. The pause/resume cycle is what makes the activity
        // check the session again and hide the banner.
        signIn("zhangsan", "zs-2026");
        c.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void loginOnWebTabIsDetectedSyncedAndRefreshesTabs() throws Exception {
        MainActivity a = launch().get();
        a.launchLogin();
        ShadowWebView tiku = web(a, 1);
        WebView view = tab(a, 1).requireView().findViewById(R.id.webView);
        // The shadow WebView runs no pages, so onPageFinished is called by hand. It gets the login
        // form and then a different page: leaving the form this way must not count as a login.
        tiku.getWebViewClient().onPageFinished(view, LoginActivity.LOGIN_URL);
        tiku.getWebViewClient().onPageFinished(view, "https://tt.quizhub.example/register.php");
        assertEquals("leaving the form is no login", View.VISIBLE,
                a.findViewById(R.id.loginBanner).getVisibility());
        signIn("zhangsan", "zs-2026");
        // Tab 0's client never saw the login form. Its finished page must not start a username
        // lookup, even though cookies are now set.
        web(a, 0).getWebViewClient().onPageFinished(view, MainActivity.URL_TIKU + "index.php");
        assertNull("another tab's login page was not shown", AuthService.currentUsername());

        ((WebView) tab(a, 2).requireView().findViewById(R.id.webView))
                .loadUrl("https://tt.quizhub.example/wdalert/other.html");
        // Tab 1 saw the form earlier, so finishing on the question-bank root now runs the lookup
        // script. Its callback is fed a JSON string literal, because evaluateJavascript returns
        // values JSON-encoded.
        tiku.getWebViewClient().onPageFinished(view, MainActivity.URL_TIKU);
        assertTrue(tiku.getLastEvaluatedJavascript().contains("username"));
        tiku.getLastEvaluatedJavascriptCallback().onReceiveValue("\"张三\"");
        settle();
        assertEquals("张三", AuthService.currentUsername());
        assertTrue(AuthService.isLoggedIn());
        // After detection, the session cookie must also be readable for the forum URL.
        assertTrue(CookieManager.getInstance().getCookie(MainActivity.URL_FORUM).contains("qh_session="));
        // Tab 2 was pointed elsewhere just before, so finding URL_PROGRESS again shows that the
        // login reloaded it.
        assertEquals(MainActivity.URL_PROGRESS, web(a, 2).getLastLoadedUrl());
        assertEquals(View.GONE, a.findViewById(R.id.loginBanner).getVisibility());
    }

    @Test
    public void pageWithoutNameStillSignsIn() throws Exception {
        MainActivity a = launch().get();
        WebFragment forum = (WebFragment) tab(a, 0);
        WebView view = forum.requireView().findViewById(R.id.webView);
        web(a, 0).getWebViewClient().onPageFinished(view, LoginActivity.LOGIN_URL);
        signIn("zhangsan", "zs-2026");
        web(a, 0).getWebViewClient().onPageFinished(view, MainActivity.URL_FORUM);
        // A script that yields nothing comes back as the text null. The login still counts, with
        // an empty name, because a null name means signed out.
        web(a, 0).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        settle();
        assertEquals("", AuthService.currentUsername());
    }

    @Test
    public void countdownBannerShowsTimeLeftToTheSiteExamDate() throws Exception {
        MainActivity a = launch().get();
        TextView banner = a.findViewById(R.id.countdownBanner);
        // The exam date comes from a background fetch that posts back to the main looper, so the
        // banner is polled for.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        CountdownFetcher.Result r = CountdownFetcher.getCached();
        // The fetch and this line read the clock at different moments and may round partial days
        // differently, so a one-day gap is allowed.
        long left = java.time.Duration.between(java.time.OffsetDateTime.now(),
                java.time.OffsetDateTime.parse("2027-10-23T08:30+08:00")).toDays();
        assertTrue(Math.abs(r.days - left) <= 1);
        assertTrue(banner.getText().toString().startsWith("距离考试还有 " + r.days + "天"));
        assertTrue(banner.getText().toString().endsWith(" · 2027-10-23 08:30"));
    }

    @Test
    public void updateFoundAtStartIsOffered() throws Exception {
        // Raising the site's listed version makes the start-up check find an update. The finally
        // block puts it back, because site is static and shared by every test.
        site.data.getJSONObject("version").put("versionCode", 32).put("versionName", "2.0.4");
        try {
            // restartApp runs the Application start again, which kicks off the check, before the
            // activity exists. The dialog must still appear once the activity is up.
            restartApp();
            MainActivity a = launch().get();
            waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("update") != null);
            assertNotNull(a.getSupportFragmentManager().findFragmentByTag("update"));
        } finally {
            site.data.getJSONObject("version").put("versionCode", 31).put("versionName", "2.0.3");
        }
    }

    @Test
    public void backWalksWebHistoryFirst() throws Exception {
        MainActivity a = launch().get();
        ShadowWebView forum = web(a, 0);
        // While history exists, back goes back in the current tab's WebView and keeps the activity
        // open. Without history, back finishes the activity.
        forum.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, forum.getGoBackInvocations());
        assertFalse(a.isFinishing());
        forum.setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
