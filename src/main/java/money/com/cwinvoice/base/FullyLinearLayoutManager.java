/*
 * Sizes a RecyclerView to wrap all its items by measuring each one itself rather than using the
 * default auto-measure. onMeasure walks every adapter position and calls measureScrapChild to fill
 * the shared measuredSizes array. It sums sizes along the orientation, adding spacing after each
 * vertical item.
 */
package money.com.cwinvoice.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FullyLinearLayoutManager extends LinearLayoutManager{
    /**
     * Pixels added after every item, the last one included, in vertical orientation only.
     */
    public int spacing;
    /**
     * Scratch pair of width then height, margins included, overwritten for each item. If a measure
     * fails, it still holds the previous item's values.
     */
    public int[] measuredSizes = new int[2];

    @Override
    public boolean isAutoMeasureEnabled() {
        // Returning false makes RecyclerView call the onMeasure below instead of its automatic
        // measuring.
        return false;
    }

    public final void measureScrapChild(RecyclerView.Recycler recycler, int position, int width, int height, int[] measuredSizes) {
        try {
            View view = recycler.getViewForPosition(position);
            if (view != null) {
                RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                // The child spec comes from the parent spec, this manager's padding and the item's
                // own LayoutParams size.
                int childWidthSpec = ViewGroup.getChildMeasureSpec(width, getPaddingLeft() + getPaddingRight(), p.width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(height, getPaddingTop() + getPaddingBottom(), p.height);
                view.measure(childWidthSpec, childHeightSpec);
                measuredSizes[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                measuredSizes[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                // The view goes back to the recycler so the later layout pass can reuse it.
                recycler.recycleView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width = 0;
        int height = 0;
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        // When getOrientation() returns 0, child widths are summed and height comes from the
        // first child. Otherwise heights plus spacing are summed and width comes from the first
        // child. For example, three 40px rows with spacing 8 give a height of 144.
        for (int i = 0; i < getItemCount(); i++) {
            measureScrapChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), measuredSizes);
            if (getOrientation() == HORIZONTAL) {
                width += measuredSizes[0];
                if (i == 0) {
                    height = measuredSizes[1];
                }
            } else {
                height += measuredSizes[1] + spacing;
                if (i == 0) {
                    width = measuredSizes[0];
                }
            }
        }
        // Only an EXACTLY width spec replaces the summed width. Height is always the summed value,
        // whatever heightMode is.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }
        setMeasuredDimension(width, height);
    }

    protected FullyLinearLayoutManager() {
        // Passes a null context to LinearLayoutManager. Being protected, it can only be called by
        // subclasses and same-package code.
        super(null);
    }
}
