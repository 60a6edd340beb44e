/*
 * RecyclerView decoration that reserves space for the theme's list divider, and draws it, only
 * before items whose view holder reports itself selected. getItemOffsets and onDraw share one
 * test, position above 0 plus shouldDecorate, so the children that get the extra inset are exactly
 * those that get a divider drawn. The first item after the header and the last item also get a
 * spacing gap whether selected or not, and orientation picks the axis for both.
 */
package com.mivorio.dev245803.app672575;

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
    /**
     * Used for view holders that don't implement Selectable; it is never assigned, so it stays
     * false.
     */
    private boolean defaultSelected;

    public interface Selectable {
        boolean isSelected();
    }

    private Drawable divider;
    private boolean hasHeader;
    private int orientation;
    private int padding;
    private int spacing;

    public SelectiveDividerItemDecoration(final Context context, final AttributeSet attrs, final int orientation) {
        final int[] attrs_array = { android.R.attr.listDivider };

        final TypedArray a = context.obtainStyledAttributes(attrs, attrs_array);
        this.divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader = true; // always true at the moment

        // Both gaps use one dimension: spacing pads the list ends, and padding goes before each
        // selected item.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    private boolean shouldDecorate(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);

        return viewHolder instanceof Selectable ? ((Selectable) viewHolder).isSelected() : defaultSelected;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        int offsetStart = 0;
        int offsetEnd = 0;

        // With a header, position 1 is the first real item and gets leading spacing; the last
        // position gets trailing spacing, but if one position is both, only the leading gap
        // applies.
        if (position == (hasHeader ? 1 : 0)) {
            offsetStart = spacing;
        } else if (position == itemCount - 1) {
            // We're on the last item, add the spacing after it
            offsetEnd = spacing;
        }

        // Check if you should add a padding + The item currently being decorated should be selected.
        if (position > 0 && shouldDecorate(view, parent)) {
            // The header at position 0 never reaches here. Example, vertical, selected item at
            // position 1, padding 16, 2 px divider: offsetStart = 16 + 16 = 32, so the top inset
            // is 34.
            offsetStart += padding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);

                // Only this second set takes effect.
                outRect.set(0, offsetStart + divider.getIntrinsicHeight(), 0, offsetEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);

                outRect.set(offsetStart + divider.getIntrinsicWidth(), 0, offsetEnd, 0);
            }
        } else {
            // If the decoration shouldn't be decorated with a padding&divider. Set only the offset.
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Unselected items and the header get only the list-end spacing, which is zero for
                // middle items.
                outRect.set(0, offsetStart, 0, offsetEnd);
            } else {
                outRect.set(offsetStart, 0, offsetEnd, 0);
            }
        }
    }

    @Override
    public void onDraw(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();

            int intrinsicHeight = divider.getIntrinsicHeight();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Adding 0.5 before the int cast rounds a positive translation to the nearest
                    // pixel (2.6 becomes 3), so dividers follow items during animations; the top
                    // is the child's top edge less its margin.
                    int y = (int) (child.getTranslationY() + 0.5f);
                    int top = child.getTop() - params.topMargin + y;

                    int bottom = top + intrinsicHeight;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();

            int intrinsicWidth = divider.getIntrinsicWidth();

            // Same pass with the axes swapped: dividers fill the parent's height inside its
            // padding.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

                    int x = (int) (child.getTranslationX() + 0.5f );
                    int left = child.getLeft() - params.leftMargin + x;
                    int right = left + intrinsicWidth;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
