/*
 * Turns touches on a WebView and accelerometer shakes into gesture keys, then runs the JavaScript
 * bridge method that AppSettings maps to that key. attach builds the helper, fetches the
 * SensorManager and installs one touch listener. That listener feeds a GestureDetector (double
 * tap, long press, flings) and also checks multi-finger pointer-down events. startShakeDetection
 * and stopShakeDetection add and remove the accelerometer listener, so they are called in pairs.
 * Every detector funnels into fireBridge, which does nothing until setPageReady(true) has been
 * called, and only acts for an enabled gesture mapped to an action other than "none".
 */
package com.zenvolor.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * 在 WebView 上注册原生手势监听器，手势触发时调用 ZenvoLorGestureBridge JS 方法。
 *
 * 支持手势：
 *   - 双指同时轻触两次（twoFingerDoubleTap）
 *   - 三指点击（threeFingerTap）
 *   - 上滑（swipeUp）、下滑（swipeDown）、左滑（swipeLeft）、右滑（swipeRight）
 *   - 双击（doubleTap）、长按（longPress）
 *   - 摇一摇（shake）
 */
public final class GestureBridgeHelper implements SensorEventListener {

    /**
     * Target of every evaluateJavascript call and the source of the Context and screen density.
     */
    private final WebView webView;
    /**
     * Assigned in attach after construction and may be null, which the start and stop methods
     * guard against.
     */
    private SensorManager sensorManager;
    /**
     * Read by fireBridge on every gesture; while false every gesture is dropped, shakes included.
     */
    private boolean pageReady = false;

    // 双指双击时序
    private long twoFingerFirstTapTime = 0;
    // 三指点击防抖（最小间隔 500ms）
    private long threeFingerTapTime = 0;
    // 摇一摇冷却
    private long lastShakeTime = 0;
    /**
     * A shake fires at most once per second: a second spike 800 ms after the last accepted one is
     * ignored, while one at 1200 ms fires.
     */
    private static final long SHAKE_COOLDOWN_MS = 1000L;
    /**
     * Compared against the acceleration magnitude minus standard gravity, so the raw magnitude
     * must exceed about 9.81 + 12 ≈ 21.8 m/s².
     */
    private static final float SHAKE_THRESHOLD  = 12f;

    /**
     * Pixels per dp, used to scale the fling distance and velocity thresholds to the screen.
     */
    private final float density;

    private GestureBridgeHelper(WebView webView) {
        this.webView = webView;
        this.density = webView.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * 创建 helper 并注册 WebView 触摸/手势监听器。
     */
    public static GestureBridgeHelper attach(WebView webView) {
        GestureBridgeHelper helper = new GestureBridgeHelper(webView);
        helper.installGestureListeners(webView);
        helper.sensorManager = (SensorManager)
                webView.getContext().getSystemService(Context.SENSOR_SERVICE);
        return helper;
    }

    /**
     * 启动摇一摇加速度传感器监听。
     */
    public void startShakeDetection() {
        // Without a sensor service, or below without an accelerometer, shake detection is silently
        // skipped.
        if (sensorManager == null) return;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * 停止传感器监听。
     */
    public void stopShakeDetection() {
        if (sensorManager == null) return;
        // Removes this listener from all sensors it is registered for.
        sensorManager.unregisterListener(this);
    }

    /**
     * 标记页面已就绪，手势才能触发 JS。
     */
    public void setPageReady(boolean ready) {
        this.pageReady = ready;
    }

    // ── SensorEventListener（摇一摇）────────────────────────────────

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Subtracting gravity removes the steady pull: a phone lying still reads about 9.81 in
        // total and yields near 0, so only a sharp jolt in any direction passes the threshold.
        float gforce = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (gforce > SHAKE_THRESHOLD) {
            long now = System.currentTimeMillis();
            if (now - lastShakeTime > SHAKE_COOLDOWN_MS) {
                lastShakeTime = now;
                fireBridge("shake");
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    // ── 触摸/手势监听 ────────────────────────────────────────────────

    private void installGestureListeners(WebView wv) {
        Context ctx = wv.getContext();

        GestureDetector gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            // Multiplied by density in onFling; at density 2.0 a swipe must travel more than 100
            // px.
            private static final float SWIPE_MIN_DISTANCE  = 50f;   // dp
            // Also scaled by density: at density 2.0 the fling must exceed 200 px/s along the axis
            // it is judged on.
            private static final float SWIPE_VELOCITY_THRESHOLD = 100f;

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fireBridge("doubleTap");
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // 仅单指长按触发
                if (e.getPointerCount() == 1) {
                    fireBridge("longPress");
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // With no start event there is no distance to measure, so the fling is not
                // handled.
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                float absDx = Math.abs(dx);
                float absDy = Math.abs(dy);
                float minDist = SWIPE_MIN_DISTANCE * density;
                float minVel  = SWIPE_VELOCITY_THRESHOLD * density;

                // Vertical is tested first and needs dy to dominate dx by 1.3×. At density 2.0,
                // dx=30 and dy=-150 gives absDy 150 > 100 and > 39, so with enough vertical
                // velocity it fires swipeUp. Screen y grows downward, so a negative dy means up.
                if (absDy > minDist && absDy > absDx * 1.3f && Math.abs(velocityY) > minVel) {
                    if (dy < 0) fireBridge("swipeUp");
                    else        fireBridge("swipeDown");
                    return true;
                }
                // Horizontal needs the stricter 1.5× dominance; a diagonal such as dx=120, dy=100
                // passes neither test and returns false.
                if (absDx > minDist && absDx > absDy * 1.5f && Math.abs(velocityX) > minVel) {
                    if (dx < 0) fireBridge("swipeLeft");
                    else        fireBridge("swipeRight");
                    return true;
                }
                return false;
            }
        });
        // Required for onLongPress to be called.
        gestureDetector.setIsLongpressEnabled(true);

        AxisLockTouchHelper axisLock = new AxisLockTouchHelper(wv);
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 交给 GestureDetector
                gestureDetector.onTouchEvent(event);

                // 多指手势检测（不消费事件，返回 false）
                int pc = event.getPointerCount();
                // The masked action drops the pointer index, so ACTION_POINTER_DOWN matches
                // whichever extra finger lands.
                int action = event.getActionMasked();

                // 双指同时双击（两次轻触，间隔 <300ms）
                if (pc == 2 && action == MotionEvent.ACTION_POINTER_DOWN) {
                    long now = System.currentTimeMillis();
                    // A second two-finger press within 300 ms of the first fires. Because the
                    // field starts at 0, the first press only records its time.
                    if (now - twoFingerFirstTapTime < 300) {
                        fireBridge("twoFingerDoubleTap");
                        // Reset after firing, so a third quick press starts a new pair instead of
                        // firing again.
                        twoFingerFirstTapTime = 0;
                    } else {
                        twoFingerFirstTapTime = now;
                    }
                }

                // 三指轻触
                if (pc >= 3 && action == MotionEvent.ACTION_POINTER_DOWN) {
                    long now = System.currentTimeMillis();
                    // Debounce: a fourth finger landing within 500 ms of the third-finger trigger
                    // does not fire again.
                    if (now - threeFingerTapTime > 500) {
                        fireBridge("threeFingerTap");
                        threeFingerTapTime = now;
                    }
                }

                // 不消费，让 WebView 正常处理；垂直滑动时阻止父级（ViewPager）拦截
                axisLock.onTouch(event);
                // Returning false leaves the event to the WebView's own handling.
                return false;
            }
        });
    }

    // ── 触发桥接 ────────────────────────────────────────────────────

    private void fireBridge(String gestureKey) {
        // Each check can drop the gesture: page not ready, all gestures off, this gesture off, or
        // mapped to "none".
        if (!pageReady) return;
        if (!AppSettings.isGestureEnabled()) return;
        if (!AppSettings.isGestureItemEnabled(gestureKey)) return;
        String action = AppSettings.getGestureAction(gestureKey);
        if ("none".equals(action)) return;

        // The action key becomes a property name on the bridge object. The script returns false
        // when the object or that method is absent, so a page without the bridge ignores the
        // gesture.
        String js = "(function(){"
                + "if(!window.ZenvoLorGestureBridge"
                + "||!window.ZenvoLorGestureBridge['" + action + "'])return false;"
                + "return window.ZenvoLorGestureBridge['" + action + "']();"
                + "})();";
        // With a null callback, the script's return value is discarded.
        webView.evaluateJavascript(js, null);
    }
}
