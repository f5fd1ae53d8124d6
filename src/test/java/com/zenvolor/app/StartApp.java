/*
 * Starts the app from the launcher intent, with the stub site as its network. It prints what the
 * main screen and the Tools tab show and saves a PNG screenshot of each. It waits until all four
 * fetchers have a cached result, so the fetches are done before anything is printed. The only
 * assertion is the count of the calc list; the rest of the run is output for a reader.
 */
package com.zenvolor.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the app starts as Android starts it, its Application and then
 * MainActivity from the launcher intent, with the stub site as its network; prints what the
 * first screen and the Tools page show and writes screenshots to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Each getCached stays null until its fetcher has delivered. waitFor keeps the main looper
        // running so the results can post back.
        waitFor(() -> CalcFetcher.getCached() != null && CoursesFetcher.getCached() != null
                && HotTopicsFetcher.getCached() != null && CountdownFetcher.getCached() != null);
        settle();

        System.out.println("== " + a.getSupportActionBar().getTitle() + " — " + a.getSupportActionBar().getSubtitle());
        Menu nav = ((BottomNavigationView) a.findViewById(R.id.bottomNav)).getMenu();
        StringBuilder tabs = new StringBuilder("tabs:");
        for (int i = 0; i < nav.size(); i++) tabs.append(' ').append(nav.getItem(i).getTitle());
        System.out.println(tabs);
        // Only banners that are showing are printed.
        for (int id : new int[] {R.id.countdownBanner, R.id.loginBanner}) {
            TextView banner = a.findViewById(id);
            if (banner.getVisibility() == View.VISIBLE) System.out.println("banner: " + banner.getText());
        }
        shot(a.getWindow().getDecorView(), "start-main.png");

        ((ViewPager2) a.findViewById(R.id.pager)).setCurrentItem(3, false);
        settle();
        View tools = MainActivityTest.tab(a, 3).requireView();
        System.out.println("Tools: " + ((TextView) tools.findViewById(R.id.countdownTitle)).getText() + " "
                + ((TextView) tools.findViewById(R.id.countdownDays)).getText() + " "
                + ((TextView) tools.findViewById(R.id.countdownTarget)).getText());
        // sections and lists are parallel arrays: index i of one names the list at index i of the
        // other.
        String[] sections = {"常用计算", "我的账号", "课程与咨询", "近期热点"};
        int[] lists = {R.id.listCalc, R.id.listAccount, R.id.listClass, R.id.listHot};
        for (int i = 0; i < lists.length; i++) {
            RecyclerView rv = tools.findViewById(lists[i]);
            System.out.println("  " + sections[i] + ":");
            for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
                System.out.println("    - " + ToolsFragmentTest.title(rv, p));
            }
        }
        shot(a.getWindow().getDecorView(), "start-tools.png");
        // The stub site lists three calc items.
        assertEquals(3, ((RecyclerView) tools.findViewById(R.id.listCalc)).getAdapter().getItemCount());
    }

    static void shot(View v, String name) throws Exception {
        // createBitmap rejects a zero size, so the view must already be laid out. With w400dp at
        // xhdpi, 2 pixels per dp, the width comes to about 800 pixels.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File out = new File("target", name);
        try (FileOutputStream os = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getPath());
    }
}
