/*
 * Callback receiving a result code and a text message.
 */
package app.ui.listener;

public interface OnResultListener {
    void onResult(int resultCode, String message);
}
