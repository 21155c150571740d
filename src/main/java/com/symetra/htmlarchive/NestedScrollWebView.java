/*
 * A WebView that acts as a nested-scrolling child, so a scrolling parent can take vertical drags
 * before and after the page scrolls. Each NestedScrollingChild method delegates to a
 * support-library helper that every constructor creates. onTouchEvent turns each vertical move
 * into a pre-scroll offer to the parent, then the view's own scroll clamped at the top, then a
 * report of the leftover distance. nestedOffsetY accumulates how far the parent has shifted this
 * view in the window since the last ACTION_DOWN, and it is added to each event so coordinates stay
 * consistent while the view moves.
 */
package com.symetra.htmlarchive;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper childHelper;
    /**
     * The previous touch y in view coordinates, corrected for window shifts so the next delta is
     * measured in the moved frame.
     */
    private int lastY;
    /**
     * Both arrays are reused across events; index 1 holds the vertical component.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    private int nestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        initNestedHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedHelper();
    }

    /**
     * Every constructor calls this before any NestedScrollingChild method runs, because each of
     * those methods dereferences childHelper.
     */
    private void initNestedHelper() {
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }


    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed,
                                        int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        // MOVE passes this copy, shifted like the original and further by what the parent takes
        // during the move; the other actions pass the original event.
        MotionEvent event2 = MotionEvent.obtain(event);
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no accumulated window offset.
            nestedOffsetY = 0;
        }
        // y is read before the offset is applied, so deltas use the raw position in the view.
        int y = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);
        event2.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(WebView.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. With lastY 500 and y 480, deltaY is 20; if
                // the parent consumes 12 in the pre-scroll, 8 remain for the view.
                int deltaY = lastY - y;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    event2.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                lastY = y - scrollOffset[1];
                // The view's own scroll cannot go above 0. With oldY 0 and deltaY -30, newScrollY
                // is 0, dyConsumed 0 and dyUnconsumed -30, which the parent receives in the nested
                // scroll.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    event2.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // The WebView sees the copy carrying both shifts, and the copy is recycled once
                // the WebView has handled it.
                returnValue = super.onTouchEvent(event2);
                event2.recycle();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting, cancelling or changing the pointer count ends the nested scroll, and
                // the original event is passed on.
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            default:
                break;
        }
        return returnValue;
    }
}
