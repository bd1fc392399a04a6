/*
 * Callback for a long click at a position; returns a boolean result.
 */
package app.ui.listener;

import android.view.View;

public interface OnItemLongClickListener {
    boolean onItemLongClick(View view, int position);
}
