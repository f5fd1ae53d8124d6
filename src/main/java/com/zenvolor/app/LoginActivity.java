package com.zenvolor.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the site's login page in a WebView and finishes with RESULT_OK once login is detected.
 * Detection works by the page moving off a login URL after one was shown while the login cookie
 * is set, or by AuthService reporting logged in. That check runs on start, after each page load,
 * and through a short cookie poll.
 */
public class LoginActivity extends AppCompatActivity {

    public static final String LOGIN_URL = "https://tt.quizhub.example/login.php";

    private WebView webView;
    private ProgressBar progressBar;
    private Handler handler;
    /**
     * Guards finishWithSuccess so the result, the toast and finish() happen once. Page-finish, the
     * cookie poller, the script callback and the back and toolbar handlers can all detect login.
     */
    private boolean finished = false;
    /**
     * Set only after a login page has finished loading. Without it, the first non-login page (a
     * redirect before the form appears) would count as a successful login.
     */
    private boolean loginPageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.login_title);
        }
        toolbar.setNavigationOnClickListener(v -> {
            // Force-flush cookies one last time before closing
            CookieManager.getInstance().flush();
            if (AuthService.isLoggedIn()) {
                finishWithSuccess();
            } else {
                finish();
            }
        });

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        handler = new Handler(Looper.getMainLooper());

        setUpWebView(webView);

        webView.setWebViewClient(new SiteWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                CookieManager.getInstance().flush();

                // Detect login success by URL change (not login.php anymore + previously visited
                // login page) with the site's login cookie set; a register or forgot-password page
                // reached from the form leaves no such cookie.
                boolean isLoginPage = isLoginPage(url);
                // Runs before loginPageLoaded is updated, and the return skips the cookie
                // fallback, so a detected page change finishes only through the username script.
                if (url != null && !isLoginPage && loginPageLoaded && AuthService.isLoggedIn()) {
                    // URL changed away from login page with the login cookie → logged in
                    detectUsernameAndFinish(view);
                    return;
                }

                // Remember if we've been on the login page
                if (isLoginPage) {
                    loginPageLoaded = true;
                }

                // Also try cookie-based as fallback
                if (AuthService.isLoggedIn()) {
                    finishWithSuccess();
                } else {
                    // Removing before posting keeps a single pending poll across repeated page
                    // loads. The poller's attempt count is never reset, so all page loads share
                    // one budget of 10 runs.
                    handler.removeCallbacks(cookiePoller);
                    handler.postDelayed(cookiePoller, 500);
                }
            }
        });

        webView.setWebChromeClient(progressClient(progressBar));

        // Already logged in: finish at once without loading the page.
        if (AuthService.isLoggedIn()) {
            finishWithSuccess();
        } else {
            webView.loadUrl(LOGIN_URL);
        }
    }

    /** 站内 WebView 的共用设置：Cookie、JS、存储、缩放与 UA（LoginActivity、WebFragment、SimpleWebActivity）。 */
    static void setUpWebView(WebView webView) {
        // WebView cookie settings
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this needs the view instance.
        cm.setAcceptThirdPartyCookies(webView, true);

        // WebView settings
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Appends to the default user agent rather than replacing it, so requests keep the normal
        // WebView identification plus the app tag.
        s.setUserAgentString(s.getUserAgentString() + " ZenvoLorApp/1.0");
    }

    /** 站内 WebView 的链接处理：见 {@link #handleOverrideUrl(Context, Uri)}。 */
    static class SiteWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleOverrideUrl(view.getContext(), request.getUrl());
        }

        // The String overload is the only one called by WebView on API levels below 24. Both
        // overloads route to the same handler.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleOverrideUrl(view.getContext(), Uri.parse(url));
        }
    }

    /** 页面加载进度显示在 progressBar 上，加载完隐藏。 */
    static WebChromeClient progressClient(ProgressBar progressBar) {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
            }
        };
    }

    static boolean isLoginPage(String url) {
        return url != null && (url.contains("login.php") || url.contains("login.html"));
    }

    /** Keeps the site's own pages in the WebView and hands app schemes (WeChat/Alipay/QQ,
     *  tel, mailto, sms, intent) and other hosts to external apps. When no app can handle
     *  an app scheme link, a hint is shown instead. */
    static boolean handleOverrideUrl(Context ctx, Uri uri) {
        if (uri == null) return false;
        String url = uri.toString();
        String host = uri.getHost();
        // For our forum domain, stay inside the WebView
        if (host != null && host.endsWith("quizhub.example")) return false;

        boolean isThirdPartyScheme = url.startsWith("weixin://")
            || url.startsWith("alipays://")
            || url.startsWith("alipay://")
            || url.startsWith("mqq://")
            || url.startsWith("tel:")
            || url.startsWith("mailto:")
            || url.startsWith("intent://")
            || url.startsWith("sms:");
        // Returns true even when no app accepts the link, so the WebView never tries to load a
        // scheme it cannot render.
        if (isThirdPartyScheme) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (url.startsWith("intent://")) {
                    // intent:// carries its own Intent; only browsable activities may take it
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).setSelector(null);
                }
                ctx.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                Toast.makeText(ctx, R.string.toast_no_app_for_link, Toast.LENGTH_SHORT).show();
            }
            return true; // consumed
        }
        // For any other host, returning false when no activity can open it lets the WebView load
        // the page itself. URLs without a host also stay in the WebView.
        if (host != null) {
            // Other hosts: try opening them in an external app
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                return true;
            } catch (Exception ignored) {
                // Fall through to let WebView handle
                return false;
            }
        }
        return false;
    }

    /**
     * evaluateJavascript hands back the result JSON-encoded, so a string arrives wrapped in double
     * quotes (e.g. "alice" with quotes becomes alice) and a missing value arrives as the text
     * null. An empty result falls back to a fixed display name, so the user is always marked
     * logged in before finishing.
     */
    private void detectUsernameAndFinish(WebView view) {
        readUsername(view, name -> {
            AuthService.setLoggedIn(name.isEmpty() ? "用户" : name);
            finishWithSuccess();
        });
    }

    /** 从页面读出登录用户名；没有时回调 ""。 */
    static void readUsername(WebView view, ValueCallback<String> callback) {
        view.evaluateJavascript(
            "(function(){" +
            "  var el = document.querySelector('.username, .user-name, #username, [class*=user]');" +
            "  if(el) return el.textContent.trim();" +
            "  var m = document.body.innerText.match(/欢迎[,，\\s]*([^\\s,，<]+)/);" +
            "  if(m) return m[1];" +
            "  return '';" +
            "})()",
            value -> {
                String name = "";
                if (value != null) {
                    name = value.replace("\"", "").trim();
                    if ("null".equals(name)) name = "";
                }
                callback.onReceiveValue(name);
            });
    }

    /** Poll cookies up to 5s after login page finishes loading. */
    private final Runnable cookiePoller = new Runnable() {
        // 10 runs at 500 ms apart cover about 5 seconds; after the tenth miss nothing reposts.
        int attempts = 0;
        @Override
        public void run() {
            // A run posted before finishing or destruction must do nothing once finished is set.
            if (finished) return;
            CookieManager.getInstance().flush();
            if (AuthService.isLoggedIn()) {
                finishWithSuccess();
                return;
            }
            attempts++;
            if (attempts < 10) {
                handler.postDelayed(this, 500);
            }
        }
    };

    private void finishWithSuccess() {
        if (finished) return;
        finished = true;
        handler.removeCallbacks(cookiePoller);
        String name = AuthService.currentUsername();
        if (name != null) {
            Toast.makeText(this, getString(R.string.login_success, name), Toast.LENGTH_SHORT).show();
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only then considers leaving the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // Force flush cookies before checking
        CookieManager.getInstance().flush();
        // Off the login page with the login cookie set: treat login as success
        if (webView != null) {
            String curUrl = webView.getUrl();
            boolean isLoginPage = isLoginPage(curUrl);
            if (curUrl != null && !isLoginPage && loginPageLoaded && AuthService.isLoggedIn()) {
                // User has left the login page after visiting it, with the login cookie set
                AuthService.setLoggedIn("用户");
                finishWithSuccess();
                return;
            }
        }
        if (AuthService.isLoggedIn()) {
            finishWithSuccess();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    /**
     * Setting finished first makes a late script callback or queued poll a no-op. Nulling webView
     * makes the later null checks skip the destroyed view.
     */
    @Override
    protected void onDestroy() {
        finished = true;
        if (handler != null) handler.removeCallbacks(cookiePoller);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
