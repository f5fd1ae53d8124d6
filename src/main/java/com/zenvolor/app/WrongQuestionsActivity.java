/*
 * Shows the signed-in user's wrong questions and their notes as one searchable list. onCreate
 * starts two worker threads: one fetches the wrong-question flags and the other fetches the notes,
 * each sending the browser's WebView cookies. Each thread hands its result to the UI thread and
 * calls onBothDone, which counts down a shared counter. Only after both replies have arrived does
 * it merge the two sets into allItems and run applyFilter. After that, search text and the chip
 * filter only re-filter allItems, and tapping a row opens its page through MainActivity.openUrl.
 */
package com.zenvolor.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WrongQuestionsActivity extends AppCompatActivity {
    private static final String CUOTI_URL = "https://quiz.example/get_user_cuoti.php";
    private static final String NOTES_URL = "https://quiz.example/get_user_notes.php";
    private static final String BASE_URL = "https://quiz.example/index.php";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private EditText searchInput;
    private Chip chipFilter;

    /**
     * Merged list rebuilt by mergeData; applyFilter always reads from it, and it stays empty until
     * both fetches have reported back.
     */
    private List<MergedItem> allItems = new ArrayList<>();
    /**
     * Outstanding fetch count. It is only touched on the UI thread, so it needs no locking.
     */
    private int pendingRequests = 0;
    /**
     * Replaced wholesale on the UI thread by fetchWrongQuestions; mergeData then writes note
     * fields into these same objects.
     */
    private List<MergedItem> wrongList = new ArrayList<>();
    private Map<String, NoteInfo> notesMap = new HashMap<>();
    /** 错题或点评任一请求失败（网络、非 200、数据无法解析）时置位。 */
    private volatile boolean loadFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_questions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("我的错题");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        emptyText = findViewById(R.id.emptyText);
        searchInput = findViewById(R.id.searchInput);
        chipFilter = findViewById(R.id.chipFilter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Every keystroke re-filters the merged list; nothing is fetched again.
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { applyFilter(); }
            public void afterTextChanged(Editable s) {}
        });
        chipFilter.setOnCheckedChangeListener((btn, checked) -> applyFilter());

        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // Must match the two fetch calls below, because onBothDone merges only when the count
        // reaches zero.
        pendingRequests = 2;

        fetchWrongQuestions();
        fetchNotes();
    }

    /**
     * Runs once per fetch on the UI thread. With the count at 2, the first call leaves 1 and
     * returns early; the second reaches 0 and merges whichever results arrived, empty ones
     * included.
     */
    private void onBothDone() {
        pendingRequests--;
        if (pendingRequests > 0) return;

        progressBar.setVisibility(View.GONE);
        mergeData();
        applyFilter();
        // The toast comes after applyFilter, so with no data the empty text already shows the
        // failure message.
        if (loadFailed) Toast.makeText(this, "错题或点评加载失败，请确认已登录后重试", Toast.LENGTH_SHORT).show();
    }

    // Wrong questions first (with their notes attached), then notes whose flag is not among them.
    private void mergeData() {
        // Cleared first so that a repeated merge does not append duplicates.
        allItems.clear();

        for (MergedItem w : wrongList) {
            // Attaches the note in place on the wrong-question object, so wrongList items carry
            // notes from then on.
            NoteInfo note = notesMap.get(w.flag);
            if (note != null) {
                w.note = note.note;
                w.noteUrl = note.url;
            }
            allItems.add(w);
        }

        // Used to find notes with no matching wrong question. Those go last, in HashMap iteration
        // order, which has no defined sequence.
        Set<String> wrongFlags = new HashSet<>();
        for (MergedItem w : wrongList) wrongFlags.add(w.flag);
        for (Map.Entry<String, NoteInfo> e : notesMap.entrySet()) {
            if (!wrongFlags.contains(e.getKey())) {
                NoteInfo ni = e.getValue();
                // A note-only item uses the note page as its click target and isWrong false, so it
                // gets the note icon.
                MergedItem item = new MergedItem(e.getKey(), ni.url, false);
                item.note = ni.note;
                item.noteUrl = ni.url;
                allItems.add(item);
            }
        }
    }

    private void applyFilter() {
        // Trimmed and lowercased so that, for example, " AB " matches flag "ab12" and note text
        // regardless of case.
        String query = searchInput.getText().toString().trim().toLowerCase();
        boolean showNotesOnly = chipFilter.isChecked();

        List<MergedItem> filtered = new ArrayList<>();
        for (MergedItem item : allItems) {
            // With the chip checked, items whose note is null or empty are dropped before the text
            // match.
            if (showNotesOnly && (item.note == null || item.note.isEmpty())) continue;
            if (!query.isEmpty()) {
                boolean match = item.flag.toLowerCase().contains(query)
                    || (item.note != null && item.note.toLowerCase().contains(query));
                if (!match) continue;
            }
            filtered.add(item);
        }

        if (filtered.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            // Chooses among three messages: nothing loaded and a fetch failed, nothing loaded
            // without failure, or data present but nothing matching.
            emptyText.setText(allItems.isEmpty()
                    ? (loadFailed ? "加载失败，请确认已登录后重试" : "暂无错题和点评记录") : "无匹配结果");
            recyclerView.setAdapter(null);
        } else {
            emptyText.setVisibility(View.GONE);
            // A new adapter is built on each pass instead of updating the old one's data.
            recyclerView.setAdapter(new MergedAdapter(filtered, this::onItemClicked));
        }
    }

    private void fetchWrongQuestions() {
        // The result list is local to the thread and reaches the activity only through the
        // runOnUiThread hand-off below.
        new Thread(() -> {
            List<MergedItem> result = new ArrayList<>();
            HttpURLConnection conn = null;
            try {
                conn = ProxyHelper.openConnection(new URL(CUOTI_URL));
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "QuizApp/1.0");
                // Reuses the WebView's cookies for this URL so the request carries the same login
                // session as the in-app browser.
                CookieManager cm = CookieManager.getInstance();
                String cookies = cm.getCookie(CUOTI_URL);
                if (cookies != null) conn.setRequestProperty("Cookie", cookies);

                if (conn.getResponseCode() == 200) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        // readLine drops line breaks, which is harmless here because the lines are
                        // only joined and parsed as JSON.
                        String line; while ((line = br.readLine()) != null) sb.append(line);
                    }
                    // The reply must be a top-level JSON array; anything else throws and is caught
                    // below as a failure.
                    JSONArray arr = new JSONArray(sb.toString());
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj == null) continue;
                        String flag = obj.optString("flag", "");
                        // Entries without a flag are skipped silently rather than counted as
                        // failures.
                        if (flag.isEmpty()) continue;
                        result.add(new MergedItem(flag, flagToUrl(flag), true));
                    }
                } else {
                    loadFailed = true;
                }
            } catch (Exception e) {
                loadFailed = true;
            } finally { if (conn != null) conn.disconnect(); }
            // Runs after try/finally, so a non-200 status, a network error or bad JSON still
            // delivers the empty list (with loadFailed set) and keeps the counter moving.
            runOnUiThread(() -> { wrongList = result; onBothDone(); });
        }).start();
    }

    private void fetchNotes() {
        new Thread(() -> {
            Map<String, NoteInfo> result = new HashMap<>();
            HttpURLConnection conn = null;
            try {
                conn = ProxyHelper.openConnection(new URL(NOTES_URL));
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "QuizApp/1.0");
                CookieManager cm = CookieManager.getInstance();
                String cookies = cm.getCookie(NOTES_URL);
                if (cookies != null) conn.setRequestProperty("Cookie", cookies);

                if (conn.getResponseCode() == 200) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line; while ((line = br.readLine()) != null) sb.append(line);
                    }
                    // Expects an object with success and items. A false success or missing items
                    // gives an empty map without setting loadFailed.
                    JSONObject json = new JSONObject(sb.toString());
                    if (json.optBoolean("success")) {
                        JSONArray items = json.optJSONArray("items");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject obj = items.optJSONObject(i);
                                if (obj == null) continue;
                                String flag = obj.optString("flag", "");
                                String note = obj.optString("note", "");
                                String pageUrl = obj.optString("url", "");
                                if (!flag.isEmpty()) {
                                    // Relative paths get the site origin prefixed; an empty url
                                    // therefore becomes the bare origin.
                                    if (!pageUrl.startsWith("http")) pageUrl = "https://quiz.example" + pageUrl;
                                    // If a flag repeats, the later entry overwrites the earlier
                                    // one.
                                    result.put(flag, new NoteInfo(note, pageUrl));
                                }
                            }
                        }
                    }
                } else {
                    loadFailed = true;
                }
            } catch (Exception e) {
                loadFailed = true;
            } finally { if (conn != null) conn.disconnect(); }
            // Same hand-off as the wrong-question fetch: it always reaches onBothDone, even after
            // an error.
            runOnUiThread(() -> { notesMap = result; onBothDone(); });
        }).start();
    }

    // s0 is the first character's numeric value; the rest of the flag is split into s1 and s2.
    private static String flagToUrl(String flag) {
        // Flags shorter than four characters go whole into one flag parameter; for example "abc"
        // gives ?flag=abc.
        if (flag == null || flag.length() < 4) return BASE_URL + "?flag=" + flag;
        int s0 = Character.getNumericValue(flag.charAt(0));
        String s1, s2;
        // Example: "41234" has s0 4, so s1 is "12" and s2 is "34". "32301" has s0 3, so s1 is
        // "2023" and s2 is "01".
        if (s0 >= 4) { s1 = flag.substring(1, flag.length() - 2); s2 = flag.substring(flag.length() - 2); }
        else { s1 = "20" + flag.substring(1, 3); s2 = flag.substring(3); }
        return BASE_URL + "?s0=" + s0 + "&s1=" + s1 + "&s2=" + s2;
    }

    private void onItemClicked(MergedItem item) {
        // For a wrong question this is the flagToUrl address; for a note-only item it is the note
        // page url.
        MainActivity.openUrl(this, item.url, "题目 " + item.flag);
    }

    /**
     * The flag identifies the row and its url is fixed at creation; note and noteUrl stay null
     * until mergeData finds a note for that flag.
     */
    static class MergedItem {
        final String flag;
        String note;
        final String url;
        String noteUrl;
        final boolean isWrong;
        MergedItem(String flag, String url, boolean isWrong) {
            this.flag = flag; this.url = url; this.isWrong = isWrong;
        }
    }

    static class NoteInfo {
        final String note, url;
        NoteInfo(String note, String url) { this.note = note; this.url = url; }
    }

    static class MergedAdapter extends RecyclerView.Adapter<MergedAdapter.VH> {
        private final List<MergedItem> data;
        private final OnMergedClick click;
        MergedAdapter(List<MergedItem> d, OnMergedClick c) { data = d; click = c; }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int vt) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tool, parent, false));
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            MergedItem item = data.get(pos);
            // isWrong picks the icon: the cross for server-listed wrong questions, the memo for
            // note-only entries.
            String icon = item.isWrong ? "❌ " : "📝 ";
            h.title.setText(icon + "题目 " + item.flag);
            if (item.note != null && !item.note.isEmpty()) {
                h.subtitle.setVisibility(View.VISIBLE);
                h.subtitle.setText("💬 " + item.note);
            } else {
                h.subtitle.setVisibility(View.VISIBLE);
                h.subtitle.setText("点击查看");
            }
            // The listener is rebound on every bind, so a recycled view always reports the item it
            // currently shows.
            h.itemView.setOnClickListener(v -> click.onClick(item));
        }

        @Override
        public int getItemCount() { return data.size(); }

        static class VH extends RecyclerView.ViewHolder {
            final TextView title, subtitle;
            VH(View v) {
                super(v);
                title = v.findViewById(R.id.itemTitle);
                subtitle = v.findViewById(R.id.itemSubtitle);
            }
        }
    }

    /**
     * Passed to the adapter as a method reference so that row taps reach onItemClicked.
     */
    interface OnMergedClick { void onClick(MergedItem item); }
}
