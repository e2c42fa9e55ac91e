/*
 * A LinearLayout that draws a scrim drawable over the system window inset bands, just as the frame
 * layout variant does, and reads the same ScrimInsetsFrameLayout styleable attributes. Insets
 * received in fitSystemWindows are stored and consumed, and they decide the size of the four edge
 * bands painted over the children in draw. The drawable is linked to the view for redraws only
 * between attach and detach.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear layout that draws a scrim drawable over the system window inset regions.
 */
public class ScrimInsetsLinearLayout extends LinearLayout
{
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempRect = new Rect();
    private OnInsetsCallback callback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * The drawable comes from the frame layout's insetForeground attribute. Drawing stays off
     * until fitSystemWindows delivers insets while a drawable is present.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        final TypedArray a = context.obtainStyledAttributes(attrs, ResourceAttrs.Styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a != null)
        {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    /**
     * Runs after super.draw so the bands cover the children. Top and bottom take the full width,
     * and left and right take only the height between them. For example, a 720x1280 view with top
     * 48, bottom 0, left 0 and right 96 gets a right band from 624,48 to 720,1280.
     */
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (insets != null &&
            scrimDrawable != null)
        {
            int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the bands on the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // A copy is kept so that the caller's Rect and the stored insets stay independent.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Because the insets are consumed here, the children do not receive them.
        return true;    // Consume insets.
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The callback lets the drawable trigger redraws of this view; it is removed on detach so
        // the drawable no longer holds the detached view.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public interface OnInsetsCallback
    {
    }

    public void setOnInsetsCallback(OnInsetsCallback callback)
    {
        this.callback = callback;
    }
}
