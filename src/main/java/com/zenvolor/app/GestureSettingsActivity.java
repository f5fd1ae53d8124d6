/*
 * Settings screen that lists each gesture from AppSettings with an on/off switch and its mapped
 * action. Adapter positions index the parallel arrays GESTURE_KEYS and GESTURE_LABELS, and the
 * adapter reads and writes AppSettings directly. Tapping an enabled row opens a single-choice
 * dialog over ACTION_LABELS; the chosen key is written through the AppSettings setter at once and
 * that row is redrawn.
 */
package com.zenvolor.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 手势 → 快捷键映射设置页。
 * 支持每个手势独立开关，点击条目弹出动作选择对话框。
 */
public class GestureSettingsActivity extends AppCompatActivity {

    /**
     * Kept as a field so the dialog callback can refresh the edited row.
     */
    private GestureAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_settings);

        Toolbar toolbar = findViewById(R.id.gestureToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("手势映射设置");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView list = findViewById(R.id.gestureList);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GestureAdapter();
        list.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * position must be a valid index into GESTURE_KEYS and GESTURE_LABELS; it comes from the
     * holder's adapter position at click time.
     */
    private void showActionPicker(int position) {
        final String gestureKey = AppSettings.GESTURE_KEYS[position];
        final String gestureLabel = AppSettings.GESTURE_LABELS[position];
        String currentAction = AppSettings.getGestureAction(gestureKey);
        int currentIndex = 0;
        String[] labels = AppSettings.ACTION_LABELS;
        String[] keys = AppSettings.ACTION_KEYS;
        // If the stored action is not among ACTION_KEYS, the dialog preselects the first entry
        // (index 0).
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(currentAction)) { currentIndex = i; break; }
        }

        new AlertDialog.Builder(this)
                .setTitle(gestureLabel + " — 选择操作")
                .setSingleChoiceItems(labels, currentIndex, (dialog, which) -> {
                    // which indexes labels and is mapped back to keys by the same index, so
                    // ACTION_LABELS and ACTION_KEYS must stay the same length and order.
                    AppSettings.setGestureAction(gestureKey, keys[which]);
                    // Only this row is rebound, so its action text updates without redrawing the
                    // whole list.
                    adapter.notifyItemChanged(position);
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ── Adapter ──────────────────────────────────────────────────
    private class GestureAdapter extends RecyclerView.Adapter<GestureAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gesture, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            String key = AppSettings.GESTURE_KEYS[pos];
            String label = AppSettings.GESTURE_LABELS[pos];
            boolean enabled = AppSettings.isGestureItemEnabled(key);
            String action = AppSettings.getGestureAction(key);

            h.title.setText(label);
            // A disabled gesture shows a fixed "off" text instead of its action, and both texts
            // are dimmed.
            h.action.setText(enabled ? AppSettings.actionLabel(action) : "已关闭");
            h.action.setAlpha(enabled ? 1f : 0.5f);
            h.title.setAlpha(enabled ? 1f : 0.6f);

            // 独立 toggle
            h.toggle.setOnCheckedChangeListener(null);
            // The previous listener is detached first, so setting the checked state of a recycled
            // holder does not run the old row's listener and write that row's key.
            h.toggle.setChecked(enabled);
            h.toggle.setOnCheckedChangeListener((b, checked) -> {
                AppSettings.setGestureItemEnabled(key, checked);
                // The holder's current position is read when the switch flips, because the bound
                // pos can be stale by then.
                notifyItemChanged(h.getAdapterPosition());
            });

            // 点击整行打开动作选择
            h.itemView.setOnClickListener(v -> {
                // The enabled state is checked at click time, so a row switched on after binding
                // opens the picker immediately.
                if (AppSettings.isGestureItemEnabled(key)) {
                    showActionPicker(h.getAdapterPosition());
                } else {
                    Toast.makeText(GestureSettingsActivity.this,
                            "请先开启此手势", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() { return AppSettings.GESTURE_KEYS.length; }

        class VH extends RecyclerView.ViewHolder {
            final TextView title, action;
            final SwitchCompat toggle;
            VH(View v) {
                super(v);
                title = v.findViewById(R.id.gestureTitle);
                action = v.findViewById(R.id.gestureAction);
                toggle = v.findViewById(R.id.gestureSwitch);
            }
        }
    }
}
