/*
 * Reads and writes the app's preferences in the default SharedPreferences through static getters
 * and setters, so init must run before any of them, because prefs stays null until then.
 * Per-gesture entries are stored under a prefix joined to the gesture key, and their defaults and
 * labels are found by index in parallel arrays. Every setter uses apply(), so a getter called
 * right after a setter already sees the new value, while the disk write happens in the background.
 */
package com.zenvolor.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

/**
 * 应用设置。与 SettingsActivity 的 R.xml.preferences 共用默认 SharedPreferences 和同样的 key
 * （dark_mode、font_size、gesture_enabled、proxy_enabled、proxy_string），两边始终一致。
 * 每个手势另有 gesture_on_&lt;key&gt; 开关和 gesture_action_&lt;key&gt; 映射。
 */
public final class AppSettings {

    /** GestureBridgeHelper 触发的手势 key，与 GESTURE_LABELS 一一对应。 */
    public static final String[] GESTURE_KEYS = {
            "twoFingerDoubleTap", "threeFingerTap",
            "swipeUp", "swipeDown", "swipeLeft", "swipeRight",
            "doubleTap", "longPress", "shake"
    };
    /**
     * Index-aligned with GESTURE_KEYS, and nothing checks that alignment, so reorder or extend
     * both arrays together, along with DEFAULT_ACTIONS.
     */
    public static final String[] GESTURE_LABELS = {
            "双指同时轻触两次", "三指点击",
            "上滑", "下滑", "左滑", "右滑",
            "双击", "长按", "摇一摇"
    };

    /** "none" 表示不做任何事；其余为网页 window.ZenvoLorGestureBridge 的函数名。 */
    public static final String[] ACTION_KEYS = {
            "none", "prevQuestion", "nextQuestion", "showAnswer",
            "toggleFavorite", "scrollToTop", "goBack", "refresh"
    };
    /**
     * actionLabel returns ACTION_LABELS[i] for the index i matched in ACTION_KEYS, so this array
     * needs at least as many entries as ACTION_KEYS.
     */
    public static final String[] ACTION_LABELS = {
            "无操作", "上一题", "下一题", "显示答案",
            "收藏/取消收藏", "回到顶部", "返回上一页", "刷新页面"
    };

    /** 各手势的默认动作，顺序同 GESTURE_KEYS。 */
    private static final String[] DEFAULT_ACTIONS = {
            "toggleFavorite", "refresh",
            "none", "none", "nextQuestion", "prevQuestion",
            "none", "none", "showAnswer"
    };

    /**
     * Renaming any of these strings leaves values saved under the old key unread, and the getters
     * fall back to their defaults.
     */
    public static final String KEY_DARK_MODE = "dark_mode";
    public static final String KEY_FONT_SIZE = "font_size";
    public static final String KEY_GESTURE_ENABLED = "gesture_enabled";
    public static final String KEY_PROXY_ENABLED = "proxy_enabled";
    public static final String KEY_PROXY_STRING = "proxy_string";

    /**
     * Null until init; every accessor dereferences it.
     */
    private static SharedPreferences prefs;

    private AppSettings() {}

    public static void init(Context ctx) {
        // The application context is used so that this static field never holds on to an Activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    // ── 显示 ──

    public static boolean isDarkMode() { return prefs.getBoolean(KEY_DARK_MODE, false); }

    /**
     * This only stores the flag; applyDayNightMode has to run afterwards for the theme to change.
     */
    public static void setDarkMode(boolean dark) { prefs.edit().putBoolean(KEY_DARK_MODE, dark).apply(); }

    public static void applyDayNightMode() {
        // Only YES or NO is ever set, never follow-system, so a fresh install starts in light mode
        // because isDarkMode defaults to false.
        AppCompatDelegate.setDefaultNightMode(isDarkMode()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** WebView 文字缩放百分比，取值见 R.array.font_size_values。 */
    public static String getFontSize() { return prefs.getString(KEY_FONT_SIZE, "100"); }

    /**
     * The value must be an integer string, because WebFragment.onResume passes it to
     * Integer.parseInt.
     */
    public static void setFontSize(String value) { prefs.edit().putString(KEY_FONT_SIZE, value).apply(); }

    // ── 手势 ──

    public static boolean isGestureEnabled() { return prefs.getBoolean(KEY_GESTURE_ENABLED, true); }

    public static void setGestureEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_GESTURE_ENABLED, enabled).apply();
    }

    public static boolean isGestureItemEnabled(String gestureKey) {
        // Defaults to true, so a gesture never toggled counts as on; this flag is separate from
        // the master isGestureEnabled switch.
        return prefs.getBoolean("gesture_on_" + gestureKey, true);
    }

    public static void setGestureItemEnabled(String gestureKey, boolean enabled) {
        prefs.edit().putBoolean("gesture_on_" + gestureKey, enabled).apply();
    }

    public static String getGestureAction(String gestureKey) {
        String def = "none";
        // A linear scan that keeps "none" for unknown keys. For example, "swipeLeft" is index 4,
        // so the default is DEFAULT_ACTIONS[4], "nextQuestion"; a stored gesture_action_swipeLeft
        // value overrides that.
        for (int i = 0; i < GESTURE_KEYS.length; i++) {
            if (GESTURE_KEYS[i].equals(gestureKey)) def = DEFAULT_ACTIONS[i];
        }
        return prefs.getString("gesture_action_" + gestureKey, def);
    }

    public static void setGestureAction(String gestureKey, String actionKey) {
        // actionKey is not validated, and actionLabel returns an unrecognised key unchanged.
        prefs.edit().putString("gesture_action_" + gestureKey, actionKey).apply();
    }

    /** 动作 key 对应的中文名；未知 key 原样返回。 */
    public static String actionLabel(String actionKey) {
        // Example: "showAnswer" matches index 3 and gives ACTION_LABELS[3]. A null key matches
        // nothing and comes back as null.
        for (int i = 0; i < ACTION_KEYS.length; i++) {
            if (ACTION_KEYS[i].equals(actionKey)) return ACTION_LABELS[i];
        }
        return actionKey;
    }

    // ── 代理 ──

    public static boolean isProxyEnabled() { return prefs.getBoolean(KEY_PROXY_ENABLED, false); }

    public static void setProxyEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_PROXY_ENABLED, enabled).apply();
    }

    /**
     * "" is returned both when nothing is stored and when an empty string was saved.
     */
    public static String getProxyString() { return prefs.getString(KEY_PROXY_STRING, ""); }

    public static void setProxyString(String value) {
        // A null value is stored as "", so a value written through this setter is never read back
        // as null.
        prefs.edit().putString(KEY_PROXY_STRING, value == null ? "" : value).apply();
    }
}
