/*
 * Callback for the user choosing a new year and closing month.
 */
package app.ui.listener;

/**
 * Receives the year and closing month of the invoice period newly chosen.
 */
public interface OnPeriodChangedListener {
    void onPeriodChanged(int year, int month);
}
