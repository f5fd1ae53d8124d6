/*
 * Locks each drag to the first clear axis, so that a vertical scroll inside a page keeps its
 * events and a clearly horizontal one goes back to the parent. attach walks the whole tree under
 * root and hooks every RecyclerView and NestedScrollView to one shared helper, so all of them
 * share one start point and one decision. Each hook forwards every event to onTouch and never
 * consumes it. The state is reset on ACTION_DOWN, fixed by the first qualifying MOVE, and cleared
 * again on UP or CANCEL.
 */
package com.zenvolor.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 滑动轴锁定：每次拖动按最先明确的方向锁定。垂直滑动时阻止父级（ViewPager2）拦截，
 * 明显的水平滑动则交还父级翻页。规则与 WebView 手势监听（GestureBridgeHelper）相同。
 */
public final class AxisLockTouchHelper {

    /** Its parent is the one asked not to intercept. */
    private final View target;
    /**
     * Touch slop in pixels, scaled for the device's density. Both axis thresholds below are
     * multiples of it.
     */
    private final int slop;
    // Start point in raw screen pixels, reset on every ACTION_DOWN.
    private float startX, startY;
    /**
     * True once this gesture's axis is chosen. Later MOVEs then leave the parent's flag as it was
     * set.
     */
    private boolean decided = false;

    AxisLockTouchHelper(View target) {
        this.target = target;
        this.slop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
    }

    /**
     * 给工具页 root 内的滚动容器与列表装上轴锁定。事件不被消费。
     */
    public static void attach(View root) {
        AxisLockTouchHelper lock = new AxisLockTouchHelper(root);
        // One instance serves every container under root. Requests always go to root's parent, not
        // to the scrolled view's parent.
        install(root, lock);
    }

    private static void install(View v, AxisLockTouchHelper lock) {
        if (v instanceof RecyclerView) {
            ((RecyclerView) v).addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    // Item touch listeners see events before the list scrolls. Returning false
                    // lets the list handle them normally.
                    lock.onTouch(e);
                    return false;
                }
            });
        } else if (v instanceof NestedScrollView) {
            // This replaces any OnTouchListener the scroll view already had, since a View holds
            // only one.
            v.setOnTouchListener((view, e) -> {
                lock.onTouch(e);
                return false;
            });
        }
        // The walk also recurses into RecyclerView and NestedScrollView children, so nested
        // scrollers get hooked too.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) install(g.getChildAt(i), lock);
        }
    }

    /** Classifies the drag and tells the target's parent whether it may intercept. */
    void onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                decided = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (decided) break;
                float dx = Math.abs(event.getRawX() - startX);
                float dy = Math.abs(event.getRawY() - startY);
                // Ties go vertical. With a slop of 8: dy 10, dx 10 locks vertical; dx 30, dy 14
                // goes horizontal (30 > 24 and 30 > 28); dx 30, dy 16 fits neither, so the next
                // MOVE is checked again.
                if (dy > slop && dy >= dx) {
                    // 垂直滑动稍强 → 阻止父级
                    if (target.getParent() != null) {
                        target.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    decided = true;
                } else if (dx > slop * 3 && dx > dy * 2) {
                    // 水平滑动明显 → 允许父级/ViewPager
                    if (target.getParent() != null) {
                        target.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    decided = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                decided = false;
                break;
        }
    }
}
