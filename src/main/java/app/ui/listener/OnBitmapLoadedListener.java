/*
 * Callback receiving a result code and the loaded bitmap.
 */
package app.ui.listener;

import android.graphics.Bitmap;

public interface OnBitmapLoadedListener {
    void onBitmapLoaded(int resultCode, Bitmap bitmap);
}
