/*
 * Lists the user's favorites. onCreate shows the spinner and calls fetchFavorites, whose worker
 * thread GETs the JSON through ProxyHelper, turns the items into ToolItem rows and passes them to
 * show on the UI thread. A null list means loading failed and an empty list means there are no
 * favorites; show picks the message to match. Tapping a row opens it through MainActivity.openUrl.
 */
package com.zenvolor.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的收藏：已收藏的题目、知识库和页面，带 WebView 的登录 Cookie 从站点拉取。
 */
public class FavoritesActivity extends AppCompatActivity {
    private static final String FAVORITES_URL = "https://quiz.example/get_user_favorites.php";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("我的收藏");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's navigation arrow behaves like the back key.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        emptyText = findViewById(R.id.emptyText);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The spinner stays visible until show hides it, whatever the outcome.
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        fetchFavorites();
    }

    private void fetchFavorites() {
        new Thread(() -> {
            // null 表示加载失败（网络错误、未登录或数据不对）
            List<ToolsFragment.ToolItem> result = null;
            try {
                ProxyHelper.Response res = ProxyHelper.get(FAVORITES_URL);
                if (res.code == 200) {
                    JSONObject json = new JSONObject(res.body);
                    JSONArray items = json.optJSONArray("items");
                    // Both success=true and an items array are required; otherwise result stays
                    // null and the failure message is shown.
                    if (json.optBoolean("success") && items != null) {
                        result = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject obj = items.optJSONObject(i);
                            // Non-object entries, and entries missing a title or a url, are
                            // skipped. A successful response can therefore still produce an empty
                            // list, which shows the "no favorites" text.
                            if (obj == null) continue;
                            String title = obj.optString("title", "");
                            String url = obj.optString("url", "");
                            if (title.isEmpty() || url.isEmpty()) continue;
                            // A relative path gets the site origin prepended. Anything starting
                            // with "http", which includes https, is kept as it is.
                            if (!url.startsWith("http")) url = "https://quiz.example" + url;
                            String subtitle = typeLabel(obj.optString("type", ""));
                            String savedAt = obj.optString("saved_at", "");
                            // Example: type "kb" with a saved_at value gives "知识库 · 收藏于 " followed
                            // by that value; without saved_at the subtitle is just the type label.
                            if (!savedAt.isEmpty()) subtitle += " · 收藏于 " + savedAt;
                            result.add(new ToolsFragment.ToolItem(title, subtitle, url, false));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            final List<ToolsFragment.ToolItem> items = result;
            // View changes must happen on the main thread, so the result crosses over here.
            runOnUiThread(() -> show(items));
        }).start();
    }

    private void show(List<ToolsFragment.ToolItem> items) {
        progressBar.setVisibility(View.GONE);
        if (items == null || items.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            // The null versus empty distinction made in fetchFavorites decides which of the two
            // messages appears.
            emptyText.setText(items == null ? "收藏加载失败，请确认已登录后重试" : "暂无收藏");
            // Clearing the adapter removes any rows from an earlier display.
            recyclerView.setAdapter(null);
            return;
        }
        emptyText.setVisibility(View.GONE);
        recyclerView.setAdapter(new ToolsFragment.ToolsAdapter(items,
                item -> MainActivity.openUrl(this, item.url, item.title)));
    }

    private static String typeLabel(String type) {
        // Any type other than question or kb, including a missing one, is shown as a plain page.
        switch (type) {
            case "question": return "题目";
            case "kb":       return "知识库";
            default:         return "页面";
        }
    }
}
