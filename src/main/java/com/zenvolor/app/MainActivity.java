/*
 * Hosts the app's four tabs in a ViewPager2 kept in step with a bottom navigation bar: forum,
 * question bank and progress are WebFragments built from the URL constants, and the fourth is a
 * ToolsFragment. Fragments are looked up by the "f" + position tag, which lets long-presses, login
 * refresh and back handling reach a tab's fragment without keeping references. Login state from
 * AuthService drives a banner refreshed on resume; once a fragment reports login, the username is
 * stored, ForumSyncer runs, and then every tab reloads. A countdown banner and a pending update
 * dialog are shown on start, and static helpers open URLs for other screens.
 */
package com.zenvolor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;

public class MainActivity extends AppCompatActivity {

    /**
     * Positions 0 to 2 of the pager load these as the initial URLs of their WebFragments.
     */
    public static final String URL_FORUM    = "https://www.quizhub.example/";
    public static final String URL_TIKU     = "https://tt.quizhub.example/";
    public static final String URL_PROGRESS = "https://tt.quizhub.example/wdalert/index.html";

    private BottomNavigationView bottomNav;
    private ViewPager2 pager;
    private Toolbar toolbar;
    private TextView countdownBanner;
    private TextView loginBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both services are initialised before any code below, or onResume's banner check, asks
        // AuthService for the login state.
        AuthService.init(this);
        AppSettings.init(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name);
        }

        pager = findViewById(R.id.pager);
        bottomNav = findViewById(R.id.bottomNav);
        countdownBanner = findViewById(R.id.countdownBanner);
        loginBanner = findViewById(R.id.loginBanner);
        loginBanner.setOnClickListener(v -> launchLogin());

        // Render cached countdown immediately, then fetch a fresh one.
        renderCountdown(CountdownFetcher.getCached());
        // The cached result paints the banner at once; the fetch callback then overwrites it, or
        // hides it if the fetch fails.
        CountdownFetcher.fetch(this::renderCountdown);

        pager.setAdapter(new MainPagerAdapter(this));
        // With four pages, a limit of 3 keeps every page within range of any current page, so once
        // created all four fragments stay alive and the tag lookups further down can find them.
        pager.setOffscreenPageLimit(3);

        // 降低 ViewPager2 触摸滑动灵敏度
        reduceViewPagerSensitivity(pager, 8);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Assumes the menu items are in the same order as pager positions 0 to 3.
                // Selecting the item fires the listener below, which sets the pager to the
                // position it is already on.
                MenuItem item = bottomNav.getMenu().getItem(position);
                bottomNav.setSelectedItemId(item.getItemId());
                updateTitleForPosition(position);
            }
        });

        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            int pos = -1;
            if (id == R.id.nav_forum)         pos = 0;
            else if (id == R.id.nav_tiku)     pos = 1;
            else if (id == R.id.nav_progress) pos = 2;
            else if (id == R.id.nav_tools)    pos = 3;
            // Unknown item ids return false, so the bar does not mark them as selected.
            if (pos >= 0) {
                pager.setCurrentItem(pos, false);
                return true;
            }
            return false;
        });

        // Bottom nav 长按：把对应 tab 的 WebView 返回到自己的首页（FragmentStateAdapter 的 tag 为 "f" + 位置）
        View navForum = bottomNav.findViewById(R.id.nav_forum);
        if (navForum != null) {
            // Each long-press does nothing, and shows no toast, when that tab's fragment has not
            // been created yet.
            navForum.setOnLongClickListener(v -> {
                Fragment f = getSupportFragmentManager().findFragmentByTag("f0");
                if (f instanceof WebFragment) {
                    ((WebFragment) f).reloadInitialUrl();
                    Toast.makeText(this, "已返回论坛首页", Toast.LENGTH_SHORT).show();
                }
                return true;
            });
        }
        View navTiku = bottomNav.findViewById(R.id.nav_tiku);
        if (navTiku != null) {
            navTiku.setOnLongClickListener(v -> {
                Fragment f = getSupportFragmentManager().findFragmentByTag("f1");
                if (f instanceof WebFragment) {
                    ((WebFragment) f).reloadInitialUrl();
                    Toast.makeText(this, "已返回题库首页", Toast.LENGTH_SHORT).show();
                }
                return true;
            });
        }
        View navProgress = bottomNav.findViewById(R.id.nav_progress);
        if (navProgress != null) {
            navProgress.setOnLongClickListener(v -> {
                Fragment f = getSupportFragmentManager().findFragmentByTag("f2");
                if (f instanceof WebFragment) {
                    ((WebFragment) f).reloadInitialUrl();
                    Toast.makeText(this, "已返回进度首页", Toast.LENGTH_SHORT).show();
                }
                return true;
            });
        }
        View navTools = bottomNav.findViewById(R.id.nav_tools);
        if (navTools != null) {
            navTools.setOnLongClickListener(v -> {
                Fragment f = getSupportFragmentManager().findFragmentByTag("f3");
                if (f instanceof ToolsFragment) {
                    ((ToolsFragment) f).scrollToTopAndRefresh();
                    Toast.makeText(this, "已刷新工具页", Toast.LENGTH_SHORT).show();
                }
                return true;
            });
        }

        // Open the tab requested by the intent's target_tab extra (0 论坛 / 1 题库 / 2 进度 / 3 工具), else the forum tab.
        int startTab = resolveInitialTab(getIntent(), 0);
        // Passing false switches without a scroll animation, and the subtitle is set by hand here
        // as well.
        pager.setCurrentItem(startTab, false);
        updateTitleForPosition(startTab);

        // Show a pending update dialog, or wait for the update check result
        showUpdateDialogIfNeeded();
    }

    /** Show update dialog if an update check found a new version. */
    private void showUpdateDialogIfNeeded() {
        // A result found before this activity existed is consumed once; otherwise a listener waits
        // for the check, and onDestroy clears it.
        UpdateChecker.UpdateInfo pending = UpdateChecker.getPending();
        if (pending != null) {
            UpdateChecker.clearPending();
            showUpdateDialog(pending);
        } else {
            UpdateChecker.setListener(info -> {
                if (info != null) {
                    UpdateChecker.clearPending();
                    showUpdateDialog(info);
                }
            });
        }
    }

    private void showUpdateDialog(UpdateChecker.UpdateInfo info) {
        // 工具页的「检查更新」已弹出同一结果时不再重复弹出
        FragmentManager fm = getSupportFragmentManager();
        // Running pending transactions first lets a dialog that was shown but not yet committed be
        // found by its "update" tag, so the same result never opens two dialogs.
        fm.executePendingTransactions();
        if (fm.findFragmentByTag("update") != null) return;
        UpdateDialogFragment dialog = UpdateDialogFragment.newInstance(info);
        dialog.show(fm, "update");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest intent. A fallback of -1 means an intent
        // without a valid target_tab leaves the current tab alone.
        setIntent(intent);
        // Switch tabs in place so existing WebView state survives.
        if (pager == null) return;
        int tab = resolveInitialTab(intent, -1);
        if (tab >= 0) {
            pager.setCurrentItem(tab, false);
            updateTitleForPosition(tab);
        }
    }

    /** @param fallback 无意图或非法索引时返回（-1 = 不修改当前页） */
    private static int resolveInitialTab(Intent intent, int fallback) {
        if (intent == null) return fallback;
        // Only 0 to 3 are accepted; for example, a missing extra gives -1 and a value of 5 both
        // return the fallback.
        int v = intent.getIntExtra("target_tab", -1);
        return (v >= 0 && v <= 3) ? v : fallback;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a login or logout done elsewhere is reflected in
        // the banner.
        updateLoginBanner();
    }

    private void updateLoginBanner() {
        if (loginBanner == null) return;
        if (AuthService.isLoggedIn()) {
            loginBanner.setVisibility(View.GONE);
        } else {
            loginBanner.setText(R.string.login_banner);
            loginBanner.setVisibility(View.VISIBLE);
        }
    }

    /** Called when user taps the login banner. Switches to the question bank tab. */
    public void launchLogin() {
        if (pager != null) {
            // Does not open LoginActivity itself; it only brings the question bank tab forward.
            pager.setCurrentItem(1, false); // tiku = tab 1
            updateTitleForPosition(1);
        }
    }

    /** Called by a fragment after login completes. Marks the user logged in, syncs, then refreshes all tabs. */
    public void onLoginDetected() {
        // Hide banner immediately
        if (loginBanner != null) loginBanner.setVisibility(View.GONE);
        // Detect username and mark logged in
        Fragment current = getCurrentFragment();
        if (current instanceof WebFragment) {
            ((WebFragment) current).extractUsername(username -> {
                AuthService.setLoggedIn(username == null ? "" : username);
                ForumSyncer.sync(this, this::refreshAfterLogin);
            });
        } else {
            AuthService.setLoggedIn("");
            ForumSyncer.sync(this, this::refreshAfterLogin);
        }
    }

    /** 强制刷新所有 tab 的 WebView 和 ToolsFragment（登录成功后调用） */
    private void refreshAfterLogin() {
        Log.d("MainActivity", "refreshAfterLogin called");
        FragmentManager fm = getSupportFragmentManager();
        // Walks the fixed tags f0 to f3, so a tab whose fragment was never created is skipped, as
        // the log line shows with a null fragment.
        for (int i = 0; i < 4; i++) {
            Fragment f = fm.findFragmentByTag("f" + i);
            Log.d("MainActivity", "Tab " + i + " fragment: " + f);
            if (f instanceof WebFragment) {
                ((WebFragment) f).reloadInitialUrl();
            } else if (f instanceof ToolsFragment) {
                ((ToolsFragment) f).onSessionChanged();
            }
        }
    }

    private Fragment getCurrentFragment() {
        // Needs pager to be set, so it is only valid after onCreate has run.
        return getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
    }

    /** Called after sign-out to refresh the login banner. */
    public void onSignOut() {
        updateLoginBanner();
    }

    private void reloadAllWebTabs() {
        FragmentManager fm = getSupportFragmentManager();
        // Unlike refreshAfterLogin, this walks every fragment currently attached to the manager
        // instead of the four tags.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof WebFragment) {
                ((WebFragment) f).reloadInitialUrl();
            } else if (f instanceof ToolsFragment) {
                ((ToolsFragment) f).onSessionChanged();
            }
        }
    }

    private void updateTitleForPosition(int pos) {
        if (getSupportActionBar() == null) return;
        switch (pos) {
            case 0: getSupportActionBar().setSubtitle(getString(R.string.nav_forum));    break;
            case 1: getSupportActionBar().setSubtitle(getString(R.string.nav_tiku));     break;
            case 2: getSupportActionBar().setSubtitle(getString(R.string.nav_progress)); break;
            case 3: getSupportActionBar().setSubtitle(getString(R.string.nav_tools));    break;
        }
    }

    /** Update the countdown banner. Hides the view if data isn't available. */
    private void renderCountdown(CountdownFetcher.Result r) {
        if (countdownBanner == null) return;
        if (r == null || !r.success) {
            countdownBanner.setVisibility(View.GONE);
            return;
        }
        String daysStr;
        // For example, days 12 and hours 5 give "12天5小时", while hours 0 gives just "12天"; target
        // is appended after a dot only when present.
        if (r.hours > 0) {
            daysStr = r.days + "天" + r.hours + "小时";
        } else {
            daysStr = r.days + "天";
        }
        String text;
        if (r.target != null) {
            text = "距离考试还有 " + daysStr + " · " + r.target;
        } else {
            text = "距离考试还有 " + daysStr;
        }
        countdownBanner.setText(text);
        countdownBanner.setVisibility(View.VISIBLE);
    }

    /** 反射降低 ViewPager2 内部 RecyclerView 的 mTouchSlop，让滑动不那么灵敏 */
    private static void reduceViewPagerSensitivity(ViewPager2 vp, int factor) {
        try {
            // ViewPager2's first child is its internal RecyclerView. Multiplying the touch slop
            // means a drag must move farther before paging starts; with a factor of 8, a slop of
            // 16 px would become 128 px. Any reflection failure is swallowed, which leaves the
            // default slop.
            RecyclerView recycler = (RecyclerView) vp.getChildAt(0);
            if (recycler == null) return;
            Field f = RecyclerView.class.getDeclaredField("mTouchSlop");
            f.setAccessible(true);
            int slop = (int) f.get(recycler);
            f.set(recycler, slop * factor);
        } catch (Exception ignore) {}
    }

    @Override
    public void onBackPressed() {
        // WebFragment handles its own back; fragments may consume it.
        Fragment current = getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        // The activity's own back handling runs only when the current tab is not a WebFragment or
        // its fragment declines the press.
        if (current instanceof WebFragment && ((WebFragment) current).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the update listener set in showUpdateDialogIfNeeded, so a later update result is
        // not delivered to this finished activity.
        UpdateChecker.clearListener();
    }

    /* ---------- Helpers used by other activities/fragments ---------- */

    public static void openUrl(Context ctx, String url, String title) {
        // SimpleWebActivity receives the page through the "url" and "title" extras.
        Intent i = new Intent(ctx, SimpleWebActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        ctx.startActivity(i);
    }

    public static void openExternal(Context ctx, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer; if no app can
            // handle the URL, the exception is dropped and nothing is shown.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception ignore) {
            // silent
        }
    }

    /* ---------- Adapter ---------- */

    private static class MainPagerAdapter extends FragmentStateAdapter {
        MainPagerAdapter(@NonNull FragmentActivity fa) { super(fa); }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Positions 0 to 2 map to the three URL constants; 3 and any unexpected position get a
            // ToolsFragment.
            switch (position) {
                case 0: return WebFragment.newInstance(URL_FORUM);
                case 1: return WebFragment.newInstance(URL_TIKU);
                case 2: return WebFragment.newInstance(URL_PROGRESS);
                case 3:
                    return new ToolsFragment();
                default: return new ToolsFragment();
            }
        }

        @Override
        public int getItemCount() { return 4; }
    }
}
