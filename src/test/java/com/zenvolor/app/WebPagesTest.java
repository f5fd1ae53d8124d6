/*
 * Robolectric tests of the app's WebView tabs and of SimpleWebActivity: shake gestures mapped to
 * bridge calls, font size, long-pressed QR images and link handling. The static helpers stand in
 * for the device. sensors() and shake() feed accelerometer events to whatever listener the
 * activity registered, and longPress() plays the WebView's long-press path. The tests launch
 * activities through MainActivityTest helpers and change AppSettings between steps. The WebViews
 * load nothing, so page-finished callbacks and hit-test results are set by hand.
 */
package com.zenvolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebPagesTest extends AppTestBase {

    /**
     * Gives the shadow of the application's sensor service, through which tests register sensors
     * and push events to registered listeners.
     */
    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Sends one sample of (30, 5, 9.8); its magnitude is sqrt(900 + 25 + 96.04) ≈ 32, over three
     * times gravity alone.
     */
    static void shake() {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {30f, 5f, 9.8f}).build());
    }

    /** What the WebView does on a long press: asks its long-click listener. */
    static boolean longPress(WebView view) {
        // The listener's return value is what the tests assert: true when the app consumed the
        // press, false when it left it to the WebView.
        return shadowOf(view).getOnLongClickListener().onLongClick(view);
    }

    @Test
    public void shakeOnAReadyPageCallsTheMappedBridgeAction() throws Exception {
        // Added before launch so an accelerometer already exists when the activity starts
        // listening.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<MainActivity> c = MainActivityTest.launch();
        ShadowWebView forum = MainActivityTest.web(c.get(), 0);
        WebView view = MainActivityTest.tab(c.get(), 0).requireView().findViewById(R.id.webView);
        // Before any page has finished, a shake must evaluate no JavaScript at all.
        shake();
        assertNull("page not ready yet", forum.getLastEvaluatedJavascript());

        // Called by hand because Robolectric loads no page; this marks the forum tab ready.
        forum.getWebViewClient().onPageFinished(view, MainActivity.URL_FORUM);
        // Every later shake follows a 1.1 s pause, keeping shakes more than a second apart.
        Thread.sleep(1100);
        shake();
        // With default settings a shake calls the bridge's showAnswer.
        assertTrue(forum.getLastEvaluatedJavascript().contains("ZenvoLorGestureBridge['showAnswer']()"));

        AppSettings.setGestureAction("shake", "none");
        Thread.sleep(1100);
        // Captured after this callback, since finishing a page may itself evaluate JavaScript.
        forum.getWebViewClient().onPageFinished(view, "https://www.quizhub.example/thread-1.html");
        String before = forum.getLastEvaluatedJavascript();
        shake();
        AppSettings.setGestureAction("shake", "goBack");
        AppSettings.setGestureItemEnabled("shake", false);
        Thread.sleep(1100);
        shake();
        // Neither the "none" action nor a disabled shake item may evaluate anything new.
        assertEquals(before, forum.getLastEvaluatedJavascript());

        c.pause();
        // Pausing must unregister the sensor listener.
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void fontSizeSettingSizesTheTabs() throws Exception {
        // Stored as a string; the tab's text zoom must read back as 130 percent.
        AppSettings.setFontSize("130");
        MainActivity a = MainActivityTest.launch().get();
        WebView view = MainActivityTest.tab(a, 0).requireView().findViewById(R.id.webView);
        assertEquals(130, view.getSettings().getTextZoom());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodeInALongPressedImageIsReadAndWeChatLinksHandedOn() throws Exception {
        MainActivity a = MainActivityTest.launch().get();
        WebView view = MainActivityTest.tab(a, 0).requireView().findViewById(R.id.webView);
        String wechat = "https://u.wechat.com/quizhub-group";
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "https://www.quizhub.example/qr.png?text=" + Uri.encode(wechat)));
        // The press is claimed at once, but the result arrives later, hence the waits below.
        assertTrue(longPress(view));
        waitFor(() -> "正在跳转微信…".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(wechat, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getDataString());

        // Text that is not a link is shown in a dialog rather than opened.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "https://www.quizhub.example/qr.png?text=" + Uri.encode("考试加油")));
        longPress(view);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("考试加油", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.ANCHOR_TYPE,
                "https://www.quizhub.example/"));
        // A plain link is not claimed, so the WebView's own long-press handling runs.
        assertFalse(longPress(view));
    }

    @Test
    public void simpleWebShowsTheLinkAndHandsAppLinksOut() throws Exception {
        MainActivity.openUrl(MainActivityTest.launch().get(), "https://www.quizhub.example/thread-9.html", "真题讨论");
        // openUrl starts SimpleWebActivity; the captured intent builds it here with the URL and
        // title.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SimpleWebActivity s = Robolectric.buildActivity(SimpleWebActivity.class, open).setup().get();
        assertEquals("真题讨论", s.getSupportActionBar().getTitle());
        WebView view = s.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        assertEquals("https://www.quizhub.example/thread-9.html", web.getLastLoadedUrl());

        // false keeps a quizhub subdomain inside the WebView, while the weixin scheme is claimed
        // and sent out as an intent carrying the same URL.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://tt.quizhub.example/x"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "weixin://dl/chat"));
        assertEquals("weixin://dl/chat", shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getDataString());

        web.setCanGoBack(true);
        // With history, back goes back one page once and leaves the activity open.
        s.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(s.isFinishing());
    }
}
