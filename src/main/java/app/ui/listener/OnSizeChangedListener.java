package app.ui.listener;

/**
 * Receives the new width and height after a size change.
 */
public interface OnSizeChangedListener {
    void onSizeChanged(int w, int h);
}
