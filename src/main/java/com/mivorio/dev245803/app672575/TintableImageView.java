/*
 * ImageView that tints its drawable through a colour filter built from a ColorStateList, read from
 * XML or set in code. The colour is picked for the current drawable state, so stateful lists are
 * re-applied whenever that state changes.
 */
package com.mivorio.dev245803.app672575;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // When the list has no entry for the state, colour 0 is used.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadTintAttributes(Context context, final AttributeSet attrs, final int defStyle) {
        // A missing resource is caught and leaves tintList null, so no tint is applied.
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, StyleResources.Styleable.TintableImageView, defStyle, 0);
                // A resource id is resolved through AppCompatResources so colour state lists work
                // on older platforms; otherwise the attribute is read as a literal colour or list.
                int resource = a.getResourceId(0, 0);
                if (resource != 0)
                    tintList = AppCompatResources.getColorStateList(context, resource);
                else
                    tintList = a.getColorStateList(0);
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException ex) {
        }
    }

    final public void setTint(final ColorStateList colorStateList, final PorterDuff.Mode tintMode) {
        this.tintList = colorStateList;
        this.tintMode = tintMode;

        // Passing null removes the filter; the mode is stored either way and used by later state
        // changes.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        }else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list resolves to one colour, so re-applying it would change nothing.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
