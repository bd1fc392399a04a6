/*
 * Renders text as a barcode image: ZXing encodes it into a module matrix, and each module is
 * copied into an ARGB bitmap as a black or white pixel.
 */
package app.scanner;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

public class BarcodeEncoder {
    public static Bitmap encodeBitmap(String string, BarcodeFormat format, int width, int height) throws WriterException {
        // Empty text returns null instead of a bitmap; null text throws here.
        if(string.length() == 0) {
            return null;
        }else{
            HashMap hints = new HashMap();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new MultiFormatWriter().encode(string, format, width, height, hints);
            // The writer may return a matrix of a different size than requested, so the pixel
            // buffer follows the matrix.
            width = matrix.getWidth();
            height = matrix.getHeight();
            int[] pixels = new int[width * height];

            int y = 0;
            while(y < height) {
                // Row-major layout: with width 100, pixel (3, 2) lands at index 203, matching the
                // stride passed to setPixels.
                int offset = y * width;
                int x = 0;
                while(x < width) {
                    pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                    ++x;
                }

                ++y;
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }
}
