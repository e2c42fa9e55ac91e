/*
 * An ImageView that tints its image with a color filter taken from a color state list given in
 * XML. The list is read once at construction; updateTint picks the color for the current drawable
 * state. drawableStateChanged reapplies it, so pressed or selected states change the tint.
 */
package com.mivorio.dev638528.app656216;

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

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void updateTint() {
        if (tintList != null) {
            // A state that matches no entry returns 0, and under SRC_IN that makes the image fully
            // transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                final TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceAttrs.Styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference is resolved through AppCompatResources; otherwise the
                // attribute is read as an inline color.
                final int tintColorResId = array.getResourceId(R.styleable.TintableImageView_tint_color, 0);
                if (tintColorResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintColorResId);
                }
                else {
                    tintList = array.getColorStateList(R.styleable.TintableImageView_tint_color);
                }
                array.recycle();
                // The tint is applied once here; the context-only constructor never calls this
                // method, so such views stay untinted.
                updateTint();
            }
        }
        catch (Resources.NotFoundException ignored) {
            // A missing tint resource leaves the image untinted
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists change color with state; a fixed list was already applied during
        // construction.
        if (tintList != null && tintList.isStateful()) {
            updateTint();
        }
    }
}
