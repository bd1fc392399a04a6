/*
 * Callback for a click on a view at a list position.
 */
package app.ui.listener;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
