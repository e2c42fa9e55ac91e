package com.mivorio.dev638528.app656216;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider; // drawable to use as a divider
    private int orientation;
    private boolean defaultVisible; // default divider visibility state
    private boolean hasHeader;
    private int dividerPadding;
    private int dividerOffset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Attributes
        final int[] attributes = new int[] {android.R.attr.listDivider};
        // The divider comes from android.R.attr.listDivider, resolved against the given attrs and
        // the theme.
        TypedArray a = context.obtainStyledAttributes(attrs, attributes);

        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With a header, the first content item is at layout position 1, not 0.
        hasHeader = true;

        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        dividerOffset = dividerPadding;
    }

    /**
     * A view holder implementing DividerFilter decides for itself. Every other holder uses
     * defaultVisible.
     */
    private boolean hasDividerAbove(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof DividerFilter) {
            // If the view holder implements the DividerFilter interface,
            // let that decide if divider should be shown...
            return ((DividerFilter) vh).shouldShowDivider();
        }
        return defaultVisible;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // Starts at 1, so the first attached child never gets a divider drawn.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (hasDividerAbove(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int bottom = child.getTop() - params.topMargin +
                            (int) (child.getTranslationY() + 0.5f);
                    final int top = bottom - height;
                    divider.setBounds(left, top, right, top + height);
                    divider.draw(canvas);
                }
            }
        }
        else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (hasDividerAbove(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin +
                            (int) (child.getTranslationX() + 0.5f);
                    final int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    /**
     * Requires an adapter to be set on the parent. The first content item gets dividerOffset
     * before it and the last item gets it after. If both are the same item, only the start side is
     * added.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // We can supply forced insets for each item view here in the Rect
        final int childLayoutPosition = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        int start = 0;
        int end = 0;
        if (childLayoutPosition == (hasHeader ? 1 : 0)) {
            start += dividerOffset;
        } else if (childLayoutPosition == itemCount - 1) {
            end += dividerOffset;
        }
        // The header at position 0 never reserves divider space. Example in the vertical case:
        // padding 16 and divider height 2 give a top of 16 + 16 + 2 = 34 on the first content
        // item, and 18 on later ones.
        if (childLayoutPosition > 0 && hasDividerAbove(view, parent)) {
            // Make room for horizontal or vertical divider
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Dividers are drawn ABOVE the view...
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);

                // So we can adjust end to add space below the view too...
                outRect.set(0, start + dividerPadding + divider.getIntrinsicHeight(), 0, end);
            }
            else {
                // Dividers are drawn ABOVE the view...
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);

                // So we can adjust end to add space below the view too...
                outRect.set(start + dividerPadding + divider.getIntrinsicWidth(), 0, end, 0);
            }
        }
        else {
            // Make room for start and end dividers
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Items without a divider get only the start or end offset, which is 0 for middle
                // items.
                outRect.set(0, start, 0, end);
            }
            else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    /**
     * This interface can be used to provide more granular control of which views should show dividers.
     */
    public interface DividerFilter {
        /**
         * Return true if a divider should be shown for this view holder.
         * The divider is drawn above the view.
         */
        public boolean shouldShowDivider();
    }
}
