/*
 * A FrameLayout that paints a drawable over the strips covered by system window insets, such as
 * the status and navigation bars. The constructors read the insetForeground drawable from
 * attributes. fitSystemWindows stores the insets, turns drawing on only when a drawable exists,
 * and schedules a redraw. draw paints four bands after the children, so the scrim sits on top of
 * them. The drawable's callback is set while the view is attached and cleared on detach.
 */
package com.symetra.htmlarchive;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Null until fitSystemWindows runs; draw paints nothing before then.
     */
    private Rect insets;
    private Drawable insetDrawable;
    /**
     * Reused for each band on every draw instead of allocating rectangles per frame.
     */
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * The attributes are recycled right after the drawable is read. Drawing stays off until insets
     * arrive and fitSystemWindows re-enables it.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) {
            return;
        }

        insetDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll position keeps the bands fixed to the visible edges when
            // the content is scrolled.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempRect.set(0, 0, width, insets.top);
            insetDrawable.setBounds(tempRect);
            insetDrawable.draw(canvas);
            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            insetDrawable.setBounds(tempRect);
            insetDrawable.draw(canvas);
            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            insetDrawable.setBounds(tempRect);
            insetDrawable.draw(canvas);
            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetDrawable.setBounds(tempRect);
            insetDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied rather than kept, and returning true marks them as consumed so
        // they are not passed on to other views.
        this.insets = new Rect(insets);

        setWillNotDraw(insetDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets an animated or stateful drawable invalidate this view; clearing it on
        // detach releases the view from the drawable.
        if (insetDrawable != null) {
            insetDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetDrawable != null) {
            insetDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {
    }
}
