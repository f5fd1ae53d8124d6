/*
 * Checks that the settings screens store values under the keys the app reads through AppSettings
 * and ProxyHelper, and that their effects take hold at once. Switches are driven with
 * performClick, while list and text entries are driven with callChangeListener. callChangeListener
 * only invokes the preference's listener, so whatever the assertions see afterwards is that
 * listener's own work, and its return value tells whether the value was accepted. The gesture list
 * is driven through its RecyclerView rows, with the looper settled after each change so the
 * rebound rows show the stored state.
 */
package com.zenvolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsScreenWritesWhatTheAppReads() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat)
                a.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);

        SwitchPreferenceCompat dark = f.findPreference("dark_mode");
        // dark_mode starts off. One click turns it on, and the global night mode must switch at
        // the same moment.
        dark.performClick();
        assertTrue(AppSettings.isDarkMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        ListPreference font = f.findPreference("font_size");
        assertEquals("100", font.getValue());
        // A true return means the listener accepted the value. The getter then reads it back.
        assertTrue(font.callChangeListener("115"));
        assertEquals("115", AppSettings.getFontSize());

        SwitchPreferenceCompat gestures = f.findPreference("gesture_enabled");
        gestures.performClick();
        assertFalse(AppSettings.isGestureEnabled());

        f.findPreference("clear_cache").performClick();
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        // This second click turns gestures back on before the gesture_settings entry is opened.
        gestures.performClick();
        f.findPreference("gesture_settings").performClick();
        assertEquals(GestureSettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proxyIsKeptOnlyWhenValidAndAppliedToRequests() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat)
                a.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        EditTextPreference proxy = f.findPreference("proxy_string");
        assertEquals(site.proxyString(), proxy.getSummary().toString());

        // The value has no port, so the listener returns false and shows the format toast. The
        // stored string stays at the stub site's proxy.
        assertFalse(proxy.callChangeListener("no-port-here"));
        assertEquals("格式错误，正确格式: ip:port@协议:用户名:密码", ShadowToast.getTextOfLatestToast());
        assertEquals(site.proxyString(), AppSettings.getProxyString());

        assertTrue(proxy.callChangeListener("127.0.0.1:1080@socks5:wang:secret"));
        // The summary shows host:port, then the protocol in parentheses, then the user with the
        // password masked.
        assertEquals("127.0.0.1:1080 (socks5) wang:***", proxy.getSummary().toString());
        assertTrue(ProxyHelper.getCurrent().isSocks());

        // Puts back the stub site's proxy, so the switch check below can compare against it.
        proxy.callChangeListener(site.proxyString());
        SwitchPreferenceCompat enabled = f.findPreference("proxy_enabled");
        // The switch starts on because setup saved the proxy as enabled. The first click clears
        // the current proxy, and the second rebuilds it from the saved string.
        enabled.performClick();
        assertNull(ProxyHelper.getCurrent());
        enabled.performClick();
        assertEquals(site.proxyString(), ProxyHelper.getCurrent().host + ":" + ProxyHelper.getCurrent().port);
    }

    @Test
    public void eachGestureHasItsSwitchAndAction() throws Exception {
        GestureSettingsActivity a = Robolectric.buildActivity(GestureSettingsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.gestureList);
        // Nine gestures fill positions 0 to 8. Rows that are off screen have no view holder, so
        // the list scrolls to the last row and waits for it.
        assertEquals(9, list.getAdapter().getItemCount());
        list.scrollToPosition(8);
        waitFor(() -> list.findViewHolderForAdapterPosition(8) != null);
        RecyclerView.ViewHolder shake = list.findViewHolderForAdapterPosition(8);
        TextView action = shake.itemView.findViewById(R.id.gestureAction);
        assertEquals("摇一摇", ((TextView) shake.itemView.findViewById(R.id.gestureTitle)).getText().toString());
        assertEquals("显示答案", action.getText().toString());

        ((SwitchCompat) shake.itemView.findViewById(R.id.gestureSwitch)).setChecked(false);
        // Changing the switch rebinds the row. The holder is looked up again afterwards instead of
        // reusing the old reference.
        settle();
        assertFalse(AppSettings.isGestureItemEnabled("shake"));
        shake = list.findViewHolderForAdapterPosition(8);
        assertEquals("已关闭", ((TextView) shake.itemView.findViewById(R.id.gestureAction)).getText().toString());
        // A disabled row refuses with a toast instead of opening the action picker.
        shake.itemView.performClick();
        assertEquals("请先开启此手势", ShadowToast.getTextOfLatestToast());

        ((SwitchCompat) shake.itemView.findViewById(R.id.gestureSwitch)).setChecked(true);
        settle();
        list.findViewHolderForAdapterPosition(8).itemView.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking position 6, the picker's seventh entry, must store the action key goBack and
        // show its label on the row.
        picker.getListView().performItemClick(null, 6, 6);
        settle();
        assertEquals("goBack", AppSettings.getGestureAction("shake"));
        assertEquals("返回上一页", ((TextView) list.findViewHolderForAdapterPosition(8).itemView
                .findViewById(R.id.gestureAction)).getText().toString());
    }
}
