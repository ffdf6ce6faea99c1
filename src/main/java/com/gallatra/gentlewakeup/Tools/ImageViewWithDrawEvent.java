/*
 * ImageView that tells an optional listener each time it has drawn, so callers can react once the
 * image has actually been rendered. The constructors only forward to ImageView, and the hook runs
 * from onDraw after the normal drawing.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * provides an event when drawing occured
 */
public class ImageViewWithDrawEvent extends ImageView {

    public ImageViewWithDrawEvent(Context context) {
        super(context);
    }

    public ImageViewWithDrawEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithDrawEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Requires API 21 or higher, because ImageView's four-argument constructor exists only from
     * that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ImageViewWithDrawEvent(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Public and null by default, in which case drawing happens with no notification; a listener
     * assigned later is used from the next onDraw.
     */
    public ListenerEvent onDrawEvent;

    protected void onDraw (Canvas canvas) {
        // Drawing first means the listener fires only after the image content is on the canvas.
        super.onDraw(canvas);
        if (onDrawEvent != null) {
            onDrawEvent.onEvent();
        }
    }
}
