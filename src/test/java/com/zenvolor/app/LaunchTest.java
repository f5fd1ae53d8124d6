package com.zenvolor.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsFourTabsAndTargetTabSwitches() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity a = c.get();
        settle();
        BottomNavigationView nav = a.findViewById(R.id.bottomNav);
        ViewPager2 pager = a.findViewById(R.id.pager);
        assertEquals(4, nav.getMenu().size());
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("论坛", a.getSupportActionBar().getSubtitle());
        c.newIntent(new Intent(a, MainActivity.class).putExtra("target_tab", 3));
        assertEquals(3, pager.getCurrentItem());
        assertEquals("工具", a.getSupportActionBar().getSubtitle());
        assertEquals(R.id.nav_tools, nav.getSelectedItemId());
    }
}
