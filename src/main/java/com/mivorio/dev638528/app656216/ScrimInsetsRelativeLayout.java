/*
 * Paints one drawable over the areas covered by system window insets, on top of the layout's
 * children. fitSystemWindows stores a copy of the insets and schedules a redraw; draw then paints
 * the top, bottom, left and right bands. Drawing only happens once both the insets and the
 * drawable are present. The drawable is hooked to this view as its callback only while the view is
 * attached.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/*
 * Draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    public interface OnInsetsChangedListener {
    }

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private OnInsetsChangedListener insetsListener;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passing defStyleAttr lets a theme style supply the drawable when the XML tag does not; a
        // missing attribute leaves scrimDrawable null, which disables all scrim drawing.
        final TypedArray array = context.obtainStyledAttributes(attrs, ResourceAttrs.Styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (array != null) {
            scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            array.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children draw first, so the scrim bands sit above them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            final int saveCount = canvas.save();
            // Translating by the scroll offset keeps the bands pinned to the visible edges instead
            // of scrolling with the content.
            canvas.translate(getScrollX(), getScrollY());

            // Top (above system status bar)
            scrimBounds.set(0, 0, width, insets.top);
            // Example: 1080x1920 with top 63 and bottom 126 gives a top band 0..63 and a bottom
            // band 1794..1920, while the side bands span only 63..1794, so corners are not painted
            // twice.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom (below nav bar)
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left side
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right side
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so the stored insets stay stable if the caller reuses its Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children are not padded for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registering the callback lets an animated or changing drawable invalidate this view;
            // clearing it on detach drops the drawable's reference to the view.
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

    public void setOnInsetsCallback(OnInsetsChangedListener insetsListener) {
        this.insetsListener = insetsListener;
    }
}
