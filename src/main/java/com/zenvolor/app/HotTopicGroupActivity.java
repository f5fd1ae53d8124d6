/*
 * Shows the children of one group entry, passed in through the Intent as a JSON string.
 * HotTopicsFetcher.childrenFromJson decodes that string into a list, which
 * ToolsFragment.ToolsAdapter renders. Tapping a child opens its url through MainActivity, either
 * externally or in-app depending on its openExternal flag.
 */
package com.zenvolor.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 分组条目详情：展示某个分组内的子条目列表，点击子条目打开对应链接。
 * <p>
 * Intent extras：
 * - {@link #EXTRA_TITLE}: 分组标题
 * - {@link #EXTRA_CHILDREN_JSON}: 子条目列表 JSON（用 {@code HotTopicsFetcher.childrenToJson} 产生）
 */
public class HotTopicGroupActivity extends AppCompatActivity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CHILDREN_JSON = "children_json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_group);

        Toolbar toolbar = findViewById(R.id.hotGroupToolbar);
        setSupportActionBar(toolbar);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (getSupportActionBar() != null) {
            // Falls back to a generic title when the extra is absent.
            getSupportActionBar().setTitle(title == null ? "详情" : title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String json = getIntent().getStringExtra(EXTRA_CHILDREN_JSON);
        // Yields an empty list for a missing, empty or malformed extra, so the screen then shows
        // no rows instead of failing.
        List<ToolsFragment.ToolItem> children = HotTopicsFetcher.childrenFromJson(json);

        RecyclerView list = findViewById(R.id.hotGroupList);
        list.setLayoutManager(new LinearLayoutManager(this));
        ToolsFragment.ToolsAdapter adapter = new ToolsFragment.ToolsAdapter(children, item -> {
            // The flag decoded from "open_external" chooses between the external opener and the
            // in-app one, which also gets the title.
            if (item.openExternal) {
                MainActivity.openExternal(this, item.url);
            } else {
                MainActivity.openUrl(this, item.url, item.title);
            }
        });
        list.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
