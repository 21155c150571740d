/*
 * Robolectric tests for the custom views in the Html49738 screen's layout: a nested-scrolling
 * WebView, a frame that paints system-window insets, and a layout that records hardware bitmap
 * limits. Each test either reads a view in place or moves it out of the built activity. It then
 * drives the view with hand-made touch events or fake canvases. The tests check calls made to a
 * recording parent, the coordinates a shadowed WebView sees, the rectangles drawn, and the static
 * fields of TextureLimits. The tests that read shared static state (TouchRecordingWebView.seenY,
 * TextureLimits) reset it first.
 */
package com.symetra.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The custom views, as webview_main joins them in a screen. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * One fully set-up screen per test; JUnit makes a new test-class instance for each test
     * method, so views moved out of it don't carry over.
     */
    private final Activity screen = Robolectric.buildActivity(Html49738.class).setup().get();

    /**
     * A parent that takes part in vertical nested scrolls. Of upward drags it takes the first
     * {@code collapse} pixels before the child scrolls, moving the child up by as much.
     */
    private static final class ScrollParent extends FrameLayout {
        final List<String> calls = new ArrayList<String>();
        /**
         * Pixels of upward scroll the parent still absorbs; the default zero makes it take
         * nothing.
         */
        int collapse;

        ScrollParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            calls.add("start " + axes);
            return true;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            calls.add("pre " + dy);
            // A finger moving down gives a negative dy, so min is at most zero and nothing is
            // taken; a dy of 30 with collapse 20 takes 20, leaves 0 and moves the child up by 20.
            int taken = Math.min(dy, collapse);
            if (taken > 0) {
                collapse -= taken;
                consumed[1] = taken;
                // This moves the target itself, so later events in the target's own coordinates
                // lie lower by the amount taken; the second test checks that the WebView corrects
                // for this.
                target.offsetTopAndBottom(-taken);
            }
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
        }

        @Override
        public void onStopNestedScroll(View target) {
            calls.add("stop");
        }
    }

    /**
     * Builds a single-pointer event at x 50 and the given y, with down time and event time both
     * now and no meta state.
     */
    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 50, y, 0);
    }

    @Test
    public void nestedScrollWebViewOffersDragsToItsParent() {
        // The WebView is reparented under a recording parent so its nested-scroll callbacks go
        // there; starting scrolled to 10 lets the WebView itself consume only 10 of a 30-pixel
        // downward drag.
        NestedScrollWebView webView = (NestedScrollWebView) screen.findViewById(R.id.webView1);
        ((ViewGroup) webView.getParent()).removeView(webView);
        ScrollParent parent = new ScrollParent(screen);
        parent.addView(webView);
        webView.scrollTo(0, 10);

        // Down at 300 and a move to 330 give dy -30. The pre-scroll takes none because collapse is
        // 0, the WebView scrolls back its 10 pixels, and the other 20 are reported unconsumed. The
        // lift then stops the nested scroll.
        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 330));
        webView.onTouchEvent(touch(MotionEvent.ACTION_UP, 330));

        List<String> expected = new ArrayList<String>();
        expected.add("start " + View.SCROLL_AXIS_VERTICAL);
        expected.add("pre -30");
        expected.add("scroll -10 -20");
        expected.add("stop");
        assertEquals(expected, parent.calls);
    }

    /** Records where each event that reaches WebView's own handling lies. */
    @Implements(WebView.class)
    public static class TouchRecordingWebView extends ShadowWebView {
        /**
         * Static, because Robolectric makes the shadow instance itself; the test that reads it
         * clears it first.
         */
        static final List<Float> seenY = new ArrayList<Float>();

        @Implementation(methodName = "onTouchEvent")
        protected boolean recordTouchEvent(MotionEvent event) {
            seenY.add(event.getY());
            return true;
        }
    }

    @Test
    @Config(shadows = TouchRecordingWebView.class)
    public void nestedScrollWebViewShiftsEveryEventByWhatTheParentMovedIt() {
        NestedScrollWebView webView = (NestedScrollWebView) screen.findViewById(R.id.webView1);
        ((ViewGroup) webView.getParent()).removeView(webView);
        ScrollParent parent = new ScrollParent(screen);
        // The parent absorbs the first 20 pixels of upward drag before the WebView scrolls.
        parent.collapse = 20;
        parent.addView(webView);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(parent);

        // The parent takes the first drag and moves the view up by 20; the finger then moves to
        // 290 in the moved view (270 where the view began) and lifts there, so the last move and
        // the lift reach the WebView at one place.
        TouchRecordingWebView.seenY.clear();
        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 280));
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 290));
        webView.onTouchEvent(touch(MotionEvent.ACTION_UP, 290));
        // Down at 300 arrives unchanged. The move to 280 is taken by the parent, which lifts the
        // view by 20, and it arrives as 260. The later events at 290 arrive as 270, each shifted
        // by the 20 the view was moved.
        assertEquals(Arrays.asList(300f, 260f, 270f, 270f), TouchRecordingWebView.seenY);
    }

    /** Records the rectangles drawn on it. */
    private static final class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<Rect>();

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // Stores a copy, so later changes to the passed Rect don't alter what was recorded.
            rects.add(new Rect(rect));
        }
    }

    @Test
    public void scrimInsetsFrameLayoutPaintsTheInsetsOverItsChildren() {
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        ScrimInsetsFrameLayout scrim = (ScrimInsetsFrameLayout) content.getChildAt(0);
        // The inset drawable is read by its field name; the layout must be that drawable's
        // callback while it is in the window.
        Drawable inset = ReflectionHelpers.getField(scrim, "insetDrawable");
        assertSame(scrim, inset.getCallback());

        // Insets of left 1, top 2, right 3 and bottom 4 are taken (true is returned) and turn
        // drawing on.
        assertTrue(scrim.fitSystemWindows(new Rect(1, 2, 3, 4)));
        assertFalse(scrim.willNotDraw());
        scrim.layout(0, 0, 100, 200);
        RecordingCanvas canvas = new RecordingCanvas();
        scrim.draw(canvas);
        // The last four rectangles drawn are the strips, in the order top, bottom, left, right.
        // For a 100 by 200 layout the top strip is 2 high, the bottom spans 196 to 200, and the
        // sides span 2 to 196 with widths 1 and 3.
        List<Rect> strips = canvas.rects.subList(canvas.rects.size() - 4, canvas.rects.size());
        List<Rect> expected = new ArrayList<Rect>();
        expected.add(new Rect(0, 0, 100, 2));
        expected.add(new Rect(0, 196, 100, 200));
        expected.add(new Rect(0, 2, 1, 196));
        expected.add(new Rect(97, 2, 100, 196));
        assertEquals(expected, strips);

        // Taking the layout out of the window clears the drawable's callback.
        content.removeView(scrim);
        assertNull(inset.getCallback());

        // A layout made from an empty attribute set stays willNotDraw after taking the same
        // insets, unlike the one inflated from the layout.
        ScrimInsetsFrameLayout plain = new ScrimInsetsFrameLayout(screen, Robolectric.buildAttributeSet().build());
        plain.fitSystemWindows(new Rect(1, 2, 3, 4));
        assertTrue(plain.willNotDraw());
    }

    /** A hardware canvas with the given limits. */
    private static final class HardwareCanvas extends Canvas {
        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheHardwareLimitsOnce() {
        // The WebView's parent in the layout is the MaxTextureSizeLinearLayout; the static limits
        // are set to 1 so that any write shows.
        MaxTextureSizeLinearLayout layout = (MaxTextureSizeLinearLayout) screen.findViewById(R.id.webView1).getParent();
        TextureLimits.maxTextureWidth = 1;
        TextureLimits.maxTextureHeight = 1;
        assertFalse(layout.willNotDraw());
        // A plain software canvas leaves the limits alone but still turns drawing off for the
        // layout.
        layout.onDraw(new Canvas());
        assertEquals(1, TextureLimits.maxTextureWidth);
        assertEquals(1, TextureLimits.maxTextureHeight);
        assertTrue(layout.willNotDraw());

        // onDraw is called directly here even though drawing is off; the hardware canvas's limits
        // of 4096 by 2048 are copied into TextureLimits.
        layout.onDraw(new HardwareCanvas());
        assertEquals(4096, TextureLimits.maxTextureWidth);
        assertEquals(2048, TextureLimits.maxTextureHeight);
        assertTrue(layout.willNotDraw());
    }
}
