/*
 * WebView that acts as a nested scrolling child, so a parent view can take part of each vertical
 * drag. The NestedScrollingChild methods delegate to a NestedScrollingChildHelper. onTouchEvent
 * turns the touch stream into start, pre-scroll, scroll and stop calls. It also shifts each event
 * by how far the parent has moved the view, so the WebView sees coordinates that stay consistent
 * with its own position.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Created by initScrolling in every constructor, before any delegated call can use it.
     */
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        initScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrolling();
    }

    private void initScrolling() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    /**
     * Reused on every move to avoid allocating arrays; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total vertical shift the parent has applied since ACTION_DOWN; it is added to every incoming
     * event.
     */
    private int nestedOffsetY;
    /**
     * Previous Y, corrected by the parent's offset so movement the parent caused is not counted as
     * a finger drag again.
     */
    private int lastY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // This copy is what super receives on ACTION_MOVE, and it is recycled at the end.
        MotionEvent offsetEvent = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        // Read before offsetLocation, so it is the raw position.
        int eventY = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = eventY;

                // start NestedScroll
                startNestedScroll(SCROLL_AXIS_VERTICAL);

                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; for example, lastY 500 and eventY 480 give
                // 20.
                int deltaY = lastY - eventY;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // If the parent consumes 15 of those 20, a deltaY of 5 remains for the
                    // WebView.
                    deltaY -= scrollConsumed[1];
                    offsetEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                final int oldY = getScrollY();
                lastY = eventY - scrollOffset[1];
                // Clamps at the top. With scrollY 3 and deltaY -10, newScrollY is 0, dyConsumed is
                // -3 and dyUnconsumed is -7, which is offered to the parent.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    offsetEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                returnValue = super.onTouchEvent(offsetEvent);
                break;
            // A second pointer going down also ends the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // stop NestedScroll
                stopNestedScroll();

                returnValue = super.onTouchEvent(event);
                break;
            // Other actions are not passed to super, and the method returns false for them.
            default:
                break;
        }
        offsetEvent.recycle();

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
