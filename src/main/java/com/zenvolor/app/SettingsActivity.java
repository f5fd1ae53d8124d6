/*
 * Shows the app's preference screen and keeps it in step with AppSettings. Each preference is
 * found by key and skipped if absent, given its current value from AppSettings, and given a
 * listener that writes the new value back. The dark-mode and proxy listeners also apply the change
 * at once through AppSettings.applyDayNightMode and ProxyHelper.applyFromSettings. Proxy text that
 * does not parse is rejected before it is saved.
 */
package com.zenvolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.settingsToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("设置");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The fragment is added only on first creation. After recreation, such as a day/night
        // switch, the FragmentManager restores the existing one, so a second copy is not stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingsContainer, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Every findPreference result below is null-checked, so a key missing from the XML is
            // simply skipped.
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // Dark mode
            SwitchPreferenceCompat darkMode = findPreference("dark_mode");
            if (darkMode != null) {
                darkMode.setChecked(AppSettings.isDarkMode());
                // The new mode is stored before applyDayNightMode runs. Returning true also lets
                // the switch update its own checked state.
                darkMode.setOnPreferenceChangeListener((pref, val) -> {
                    boolean newVal = (boolean) val;
                    AppSettings.setDarkMode(newVal);
                    AppSettings.applyDayNightMode();
                    return true;
                });
            }

            // Font size
            ListPreference fontSize = findPreference("font_size");
            if (fontSize != null) {
                fontSize.setValue(AppSettings.getFontSize());
                fontSize.setOnPreferenceChangeListener((pref, val) -> {
                    AppSettings.setFontSize((String) val);
                    return true;
                });
            }

            // Gesture enabled
            SwitchPreferenceCompat gestureEnabled = findPreference("gesture_enabled");
            if (gestureEnabled != null) {
                gestureEnabled.setChecked(AppSettings.isGestureEnabled());
                gestureEnabled.setOnPreferenceChangeListener((pref, val) -> {
                    AppSettings.setGestureEnabled((boolean) val);
                    return true;
                });
            }

            // Gesture settings
            Preference gestureSettings = findPreference("gesture_settings");
            if (gestureSettings != null) {
                gestureSettings.setOnPreferenceClickListener(pref -> {
                    startActivity(new Intent(requireContext(), GestureSettingsActivity.class));
                    return true;
                });
            }

            // Clear cache
            Preference clearCache = findPreference("clear_cache");
            if (clearCache != null) {
                clearCache.setOnPreferenceClickListener(pref -> {
                    // A temporary WebView is created only to call clearCache(true), which also
                    // removes disk files, and is destroyed straight away.
                    WebView wv = new WebView(requireContext());
                    wv.clearCache(true);
                    wv.destroy();
                    Toast.makeText(requireContext(), "缓存已清除",
                            Toast.LENGTH_SHORT).show();
                    return true;
                });
            }

            // ── Proxy settings ──
            SwitchPreferenceCompat proxyEnabled = findPreference("proxy_enabled");
            if (proxyEnabled != null) {
                proxyEnabled.setChecked(AppSettings.isProxyEnabled());
                // The flag is stored first because applyFromSettings reads it from AppSettings to
                // decide whether to install or clear the proxy.
                proxyEnabled.setOnPreferenceChangeListener((pref, val) -> {
                    AppSettings.setProxyEnabled((boolean) val);
                    ProxyHelper.applyFromSettings();
                    return true;
                });
            }

            EditTextPreference proxyString = findPreference("proxy_string");
            if (proxyString != null) {
                // The preference is seeded from AppSettings rather than its own stored value, and
                // the summary is set before any edit.
                String saved = AppSettings.getProxyString();
                proxyString.setText(saved);
                updateProxySummary(proxyString, saved);
                proxyString.setOnPreferenceChangeListener((pref, val) -> {
                    String input = (String) val;
                    // Non-empty text that parseProxy rejects returns false, which keeps the old
                    // value. Empty or blank text is accepted, and applyFromSettings then clears
                    // the proxy because nothing parses.
                    if (input != null && !input.trim().isEmpty()
                            && ProxyHelper.parseProxy(input) == null) {
                        Toast.makeText(requireContext(),
                                "格式错误，正确格式: ip:port@协议:用户名:密码",
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // The text is saved before applyFromSettings is called, so that call parses
                    // the new string.
                    AppSettings.setProxyString(input);
                    updateProxySummary(proxyString, input);
                    ProxyHelper.applyFromSettings();
                    return true;
                });
            }
        }

        private void updateProxySummary(EditTextPreference pref, String proxyStr) {
            if (proxyStr == null || proxyStr.trim().isEmpty()) {
                pref.setSummary("格式: ip:port@协议:用户名:密码");
                return;
            }
            ProxyHelper.ProxyInfo info = ProxyHelper.parseProxy(proxyStr);
            if (info == null) {
                pref.setSummary(proxyStr);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(info.host).append(":").append(info.port);
            if (!"http".equals(info.protocol)) {
                sb.append(" (").append(info.protocol).append(")");
            }
            if (info.hasAuth()) {
                sb.append(" ").append(info.username).append(":***");
            }
            pref.setSummary(sb.toString());
        }
    }
}
