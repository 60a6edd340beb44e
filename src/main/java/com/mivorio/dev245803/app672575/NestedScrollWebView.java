/*
 * A WebView that acts as a nested-scrolling child: on each vertical drag it offers the movement to
 * a nested-scrolling parent before and after its own scroll, then hands the web view a touch event
 * shifted by however far the parent moved it on screen. Every NestedScrollingChild call is
 * forwarded to one NestedScrollingChildHelper created in init, which both constructors call before
 * any touch can arrive. lastTouchY and nestedScrollOffset carry state from one touch event to the
 * next within a gesture, and ACTION_DOWN starts them afresh.
 */
package com.mivorio.dev245803.app672575;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper childHelper;
    private int lastTouchY;
    /**
     * Total vertical distance the parent has moved this view in its window during the current
     * gesture; it is added to every incoming event so coordinates stay in the frame the gesture
     * began in.
     */
    private int nestedScrollOffset;
    /**
     * Reused output arrays for the dispatch calls; only index 1, the vertical value, is read.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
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
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Copy of the event that the MOVE branch can shift by the parent's offsets without
        // changing the caller's event; that branch passes it to the WebView and then recycles it.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedScrollOffset = 0;
        }
        // Read before the offset below is applied, so deltas are measured from raw positions and
        // lastTouchY is corrected for parent movement instead.
        int y = (int) event.getY();
        event.offsetLocation(0, nestedScrollOffset);
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any change in pointer count, a lift or a cancel ends the nested scroll before
                // the WebView sees the event.
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                // Asks the helper to find an ancestor that accepts vertical nested scrolling;
                // later dispatches go only to that parent.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, meaning the content should scroll down; for
                // example lastTouchY 300 and y 280 give deltaY 20.
                int deltaY = lastTouchY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // What the parent used before this view scrolls is taken off; if it consumed 8
                    // of 20, 12 remain for the WebView.
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedScrollOffset += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Subtracting the parent's shift keeps the next delta relative to the moved view,
                // so the same finger position does not count twice.
                lastTouchY = y - scrollOffset[1];
                // Scrolling cannot go above the top: with oldY 5 and deltaY -12, newScrollY is 0,
                // dyConsumed -5 and dyUnconsumed -7, which is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedScrollOffset += scrollOffset[1];
                }
                result = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
