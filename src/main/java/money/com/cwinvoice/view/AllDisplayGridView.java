/*
 * Replaces the parent's height limit with an AT_MOST spec of Integer.MAX_VALUE >> 2, the largest
 * size a MeasureSpec can hold, so the grid measures itself to the full height of all its rows.
 */
package money.com.cwinvoice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that is as tall as all its rows, so it shows every item without scrolling inside a
 * scrolling parent.
 */
public class AllDisplayGridView extends GridView {

    public AllDisplayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
