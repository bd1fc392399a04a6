/*
 * A linear layout manager that changes only onLayoutChildren, catching any Exception from the
 * standard layout pass and printing it.
 */
package money.com.cwinvoice.base;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swallows exceptions thrown while laying out the children of a recycler view.
 */

public class CustomLinearLayoutManager extends LinearLayoutManager {
    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // After a caught exception, the pass stops where it failed and no further layout runs
            // in this call.
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
