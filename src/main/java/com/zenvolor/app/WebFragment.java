/*
 * Shows one tab's web page. onCreateView reads the URL argument and sets up the WebView with
 * LoginActivity's helpers plus a client subclass that drives the progress bar, the refresh
 * spinner, gesture readiness and login detection; it then attaches gestures and QR scanning and
 * loads the page. onResume and onPause forward to the WebView, reapply the text zoom and start or
 * stop shake detection. The host calls reloadInitialUrl, extractUsername and onBackPressed.
 */
package com.zenvolor.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 论坛、题库、进度三个 tab 的网页。下拉刷新，返回键走网页历史，手势桥接与长按识别二维码。
 * 页面从登录页离开（且之前显示过登录页、已有登录 Cookie）即视为登录成功，通知 MainActivity。
 */
public class WebFragment extends Fragment {

    private static final String ARG_URL = "url";

    private String initialUrl;
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipe;
    private GestureBridgeHelper gestures;
    /** 规则同 LoginActivity：显示过登录页后，带着登录 Cookie 离开登录页才算登录成功。 */
    private boolean loginPageShown = false;

    /**
     * Passing the URL in the arguments Bundle lets it survive when the system recreates the
     * fragment.
     */
    public static WebFragment newInstance(String url) {
        WebFragment f = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_web, container, false);
        // requireArguments throws if the fragment was not created through newInstance.
        initialUrl = requireArguments().getString(ARG_URL);
        webView = v.findViewById(R.id.webView);
        progressBar = v.findViewById(R.id.progressBar);
        swipe = v.findViewById(R.id.swipe);

        LoginActivity.setUpWebView(webView);
        webView.setWebChromeClient(LoginActivity.progressClient(progressBar));
        // These overrides do not call super, so they replace whatever SiteWebViewClient does in
        // these two callbacks.
        webView.setWebViewClient(new LoginActivity.SiteWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                // gestures is assigned later, at attach, but page callbacks only arrive after
                // loadUrl, so it is set by the time they run.
                gestures.setPageReady(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                swipe.setRefreshing(false);
                gestures.setPageReady(true);
                // Writing cookies to disk after each page keeps a new login across a process
                // restart.
                CookieManager.getInstance().flush();
                // Example: login page finishes, so loginPageShown becomes true; then a tiku page
                // finishes with the session cookie set, so the flag is reset and onLoginDetected
                // fires once. Later pages do not fire it again.
                if (LoginActivity.isLoginPage(url)) {
                    loginPageShown = true;
                } else if (url != null && loginPageShown && AuthService.isLoggedIn()) {
                    loginPageShown = false;
                    FragmentActivity a = getActivity();
                    // Only a MainActivity host is notified; any other host is ignored.
                    if (a instanceof MainActivity) ((MainActivity) a).onLoginDetected();
                }
            }
        });

        // This must run before loadUrl below, because the page callbacks use gestures.
        gestures = GestureBridgeHelper.attach(webView);
        QrScanner.attachToWebView(webView, requireContext());

        swipe.setColorSchemeResources(R.color.brand_primary, R.color.brand_accent);
        // 网页未滚到顶部时不触发下拉刷新
        swipe.setOnChildScrollUpCallback((parent, child) -> webView.getScrollY() > 0);
        // onPageFinished stops the refresh spinner when the reload completes.
        swipe.setOnRefreshListener(() -> webView.reload());

        webView.loadUrl(initialUrl);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        // 设置页可能改了字号
        webView.getSettings().setTextZoom(Integer.parseInt(AppSettings.getFontSize()));
        gestures.startShakeDetection();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        // Shake detection runs only while the fragment is resumed.
        gestures.stopShakeDetection();
    }

    @Override
    public void onDestroyView() {
        webView.destroy();
        super.onDestroyView();
    }

    /** 回到本 tab 的首页。 */
    public void reloadInitialUrl() {
        if (webView == null) return;
        // Clearing the flag means a login is detected only after the login page is shown again.
        loginPageShown = false;
        webView.loadUrl(initialUrl);
    }

    /** 从当前页面读出登录用户名，找不到时回调 null。 */
    public void extractUsername(ValueCallback<String> callback) {
        if (webView == null) {
            callback.onReceiveValue(null);
            return;
        }
        // An empty name from the page is reported as null.
        LoginActivity.readUsername(webView, name -> callback.onReceiveValue(name.isEmpty() ? null : name));
    }

    /** @return true 表示网页后退了一步 */
    public boolean onBackPressed() {
        // Returning true tells the caller the back press was used, so it should not run its own
        // back handling.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
