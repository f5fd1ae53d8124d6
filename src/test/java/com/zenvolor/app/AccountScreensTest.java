/*
 * Robolectric tests for cookie-based login and roles, for when LoginActivity finishes, and for the
 * favorites and wrong-questions screens. Page-load callbacks are triggered by hand through
 * ShadowWebView, and screens that load data on worker threads are polled with waitFor.
 */
package com.zenvolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class AccountScreensTest extends AppTestBase {

    @Test
    public void loginCookieDecidesTheLoginAndTheRole() throws Exception {
        // A stored username alone does not make isLoggedIn true, because only the session cookie
        // counts.
        AuthService.setLoggedIn("张三");
        assertFalse(AuthService.isLoggedIn());
        // A failed sign-in must leave no session cookie behind.
        signIn("zhangsan", "wrong");
        assertFalse(AuthService.isLoggedIn());
        signIn("zhangsan", "zs-2026");
        assertTrue(AuthService.isLoggedIn());
        // A regular account has a session but no admin role.
        assertFalse(AuthService.isAdmin());
        // Clearing the cookies keeps the first account's role cookie from affecting the admin
        // check that follows.
        CookieManager.getInstance().removeAllCookies(null);
        signIn("wanglaoshi", "wl-2026");
        assertTrue(AuthService.isAdmin());
    }

    @Test
    public void loginActivityFinishesOkOnceThePageLeavesTheLoginForm() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView view = a.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        // The activity opens LOGIN_URL first.
        assertEquals(LoginActivity.LOGIN_URL, web.getLastLoadedUrl());
        // Finishing the login page first sets the shown flag; signing in and then finishing a tiku
        // page starts the username script.
        web.getWebViewClient().onPageFinished(view, LoginActivity.LOGIN_URL);
        signIn("zhangsan", "zs-2026");
        web.getWebViewClient().onPageFinished(view, MainActivity.URL_TIKU);
        // The script result arrives as a JSON-quoted string; passing it in completes the login,
        // with RESULT_OK and a toast that names the user.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"张三\"");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("登录成功：张三", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheLoginFormWithoutSigningInIsNoLogin() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView view = a.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        web.getWebViewClient().onPageFinished(view, LoginActivity.LOGIN_URL);
        // Leaving the form for the register page while no session cookie exists.
        web.getWebViewClient().onPageFinished(view, "https://tt.quizhub.example/register.php");
        ValueCallback<String> script = web.getLastEvaluatedJavascriptCallback();
        // A script callback may not exist here, so it is fed an empty name only if one is present.
        if (script != null) script.onReceiveValue("\"\"");
        // Six seconds of main-looper time lets any delayed check run; the activity must still be
        // open and no username stored.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(a.isFinishing());
        assertNull(AuthService.currentUsername());
    }

    @Test
    public void loginActivityNoticesTheLoginCookie() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView view = a.findViewById(R.id.webView);
        shadowOf(view).getWebViewClient().onPageFinished(view, LoginActivity.LOGIN_URL);
        signIn("zhangsan", "zs-2026");
        // No later page load happens here, so the finish is caused only by time passing on the
        // main looper after the cookie appears.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void favoritesListTheUsersItemsAndOpenOne() throws Exception {
        signIn("zhangsan", "zs-2026");
        ToolsFragmentTest tools = new ToolsFragmentTest();
        // Row 1 of the account list starts FavoritesActivity, and nextStarted passes that intent
        // to the activity builder.
        RecyclerView account = ToolsFragmentTest.list(tools.openTools(), R.id.listAccount);
        ToolsFragmentTest.click(account, 1);
        FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class,
                ToolsFragmentTest.nextStarted()).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // The favorites load on a worker thread, so the test polls until an adapter is set.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("混凝土结构设计要点", ToolsFragmentTest.title(list, 1));
        // The subtitle combines the "kb" type label with saved_at.
        assertEquals("知识库 · 收藏于 2026-12-03", ((TextView) list.findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.itemSubtitle)).getText().toString());
        ToolsFragmentTest.click(list, 0);
        // The favorite's relative URL reaches the next activity already made absolute.
        assertEquals("https://quiz.example/index.php?s0=5&s1=12&s2=34",
                shadowOf(a).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void favoritesSayWhenEmptyOrNotLoaded() throws Exception {
        // Without a sign-in the fetch fails, so the result is null and the failure text is shown
        // rather than the empty one.
        FavoritesActivity signedOut = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        TextView empty = signedOut.findViewById(R.id.emptyText);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("收藏加载失败，请确认已登录后重试", empty.getText().toString());

        // An account with no favorites gets the "no favorites" text.
        signIn("lisi", "ls-2026");
        FavoritesActivity none = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        TextView empty2 = none.findViewById(R.id.emptyText);
        waitFor(() -> empty2.getVisibility() == View.VISIBLE);
        assertEquals("暂无收藏", empty2.getText().toString());
    }

    @Test
    public void wrongQuestionsMergeWithNotesFilterAndOpen() throws Exception {
        signIn("zhangsan", "zs-2026");
        WrongQuestionsActivity a = Robolectric.buildActivity(WrongQuestionsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null);
        // The four rows come from wrong answers and notes together, with a marker emoji starting
        // each title.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("❌ 题目 51234", ToolsFragmentTest.title(list, 0));
        assertEquals("📝 题目 40077", ToolsFragmentTest.title(list, 3));

        EditText search = a.findViewById(R.id.searchInput);
        // The search filter updates the adapter as soon as the text changes, with no waiting.
        search.setText("单位");
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("");
        ((Chip) a.findViewById(R.id.chipFilter)).setChecked(true);
        // Clearing the search and then checking the chip leaves two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        ToolsFragmentTest.click(list, 0);
        assertEquals("https://quiz.example/index.php?s0=5&s1=12&s2=34",
                shadowOf(a).getNextStartedActivity().getStringExtra("url"));
    }
}
