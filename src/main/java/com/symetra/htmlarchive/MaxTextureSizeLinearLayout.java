/*
 * Records the canvas's maximum bitmap width and height into TextureLimits on its first draw. The
 * constructors clear willNotDraw so onDraw runs at all. onDraw reads the limits only on
 * hardware-accelerated canvases from ICE_CREAM_SANDWICH on, then sets willNotDraw again so later
 * draws skip this work.
 */
package com.symetra.htmlarchive;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxTextureWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxTextureHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Turned back on after any first draw, including a software one that recorded nothing, so
        // the limits are read at most once per view.
        setWillNotDraw(true);
   }
}
