/*
 * Resizes a bitmap to an exact width and height by scaling each axis on its own, so the aspect
 * ratio can change; logMessage has an empty body.
 */
package app.prefs;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtil {

    public static void logMessage(String message) {
    }

    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        logMessage("public static Bitmap scaleBitmap(Bitmap bitmap,int w,int h) {");

        int height = origin.getHeight();
        int width = origin.getWidth();
        // Shrinking 200×100 to 100×100 gives factors 0.5 and 1.0, and filtering in createBitmap
        // smooths the result.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;
    }
}
