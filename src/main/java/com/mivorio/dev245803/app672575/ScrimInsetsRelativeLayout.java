/*
 * Covers the system window inset areas with a scrim drawable rather than padding the children away
 * from them. fitSystemWindows saves a copy of the insets and enables drawing when a drawable was
 * loaded, after which draw paints the drawable as four bands over the children's edges. The
 * drawable's callback is set on attach and cleared on detach.
 */
package com.mivorio.dev245803.app672575;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that detects if the window wants to inset its content and draw a scrim over them.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Taken from the first styleable attribute; null if the layout gives none, and then no scrim
     * is drawn.
     */
    private Drawable scrimDrawable;
    /**
     * Null before the first fitSystemWindows call, which keeps draw from painting any band.
     */
    private Rect insets;
    private Rect scrimBounds = new Rect();

    public interface InsetsCallback {
    }

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    /**
     * Loads the scrim drawable from the given attributes.
     */
    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, so the scrim attribute is shared with the
        // frame variant.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                StyleResources.Styleable.ScrimInsetsFrameLayout,
                defStyle,
                0);
        if (typedArray == null) return;
        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        // No drawing happens until fitSystemWindows supplies insets and finds a drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children go first so the bands land on top of them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Adds the scroll offset so the bands stay fixed to the visible edges while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left (everything between top and bottom insets)
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // With height 1920, insets.top 63 and insets.bottom 126 the left band spans y 63 to
            // 1794, between the full-width top and bottom bands, so corners are covered once.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right (everything between top and bottom insets)
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy and returns true without super, consuming the insets: no padding is
        // applied, and the scrim fills those areas.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Queues a redraw for the next animation frame so the bands update.
        ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable can invalidate this view only while it is attached; detach removes the
            // link.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
