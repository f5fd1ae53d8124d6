/*
 * Shows a single web page. It reads the title and url extras and configures the WebView with
 * LoginActivity's shared setup, progress client and site client. The back key walks the page
 * history before closing; the Up arrow closes at once.
 */
package com.zenvolor.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * 单页网页浏览（MainActivity.openUrl）。Intent extras：url、title。
 */
public class SimpleWebActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_web);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = getIntent().getStringExtra("title");
        if (getSupportActionBar() != null) {
            // Falls back to the app name when no title extra was given.
            getSupportActionBar().setTitle(title == null ? getString(R.string.app_name) : title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        webView = findViewById(R.id.webView);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        LoginActivity.setUpWebView(webView);
        webView.setWebChromeClient(LoginActivity.progressClient(progressBar));
        webView.setWebViewClient(new LoginActivity.SiteWebViewClient());

        String url = getIntent().getStringExtra("url");
        // Without a url extra the WebView stays blank.
        if (url != null) webView.loadUrl(url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Unlike the back key, Up ignores the page history and closes the activity.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy so its resources are released along with
        // the activity.
        webView.destroy();
        super.onDestroy();
    }
}
