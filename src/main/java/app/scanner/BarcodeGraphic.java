/*
 * Holds overlay state for one detected barcode: a bounding rectangle sized to the supplied bitmap,
 * two paints, a color index and the latest Barcode. updateBarcode stores each new result and asks
 * the overlay to redraw.
 */
package app.scanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.vision.barcode.Barcode;

import money.com.cwinvoice.lib.barcodereader.camera.GraphicOverlay;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    public static final int[] boxColors = new int[] {
            Color.BLUE, Color.CYAN, Color.GREEN
    };
    public int colorIndex;
    public static int colorCounter = 0;
    public Rect bounds;
    public Paint boxPaint;
    public Paint textPaint;
    public Bitmap bitmap;
    /**
     * Volatile, so a barcode written by one thread is visible to another thread that reads the
     * field.
     */
    public volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        this.bitmap = bitmap;

        // 框架尺寸
        int width = this.bitmap.getWidth();
        int height = this.bitmap.getHeight();
        // The frame rectangle starts at the origin and matches the bitmap's pixel size, so the
        // bitmap must not be null.
        bounds = new Rect(0, 0, width, height);

        boxPaint = new Paint();
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(6.0f);
        boxPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(0xFF91DC5A);
        textPaint.setTextSize(48.0f);
    }

    public void setColorIndex(int index) {
        // Receives the tracker's barcode id as is; no range check is applied.
        colorIndex = index;
    }

    @Override
    public void draw(Canvas canvas) {
        // nothing is drawn for the detected barcode
    }

    public void updateBarcode(Barcode barcode) {
        this.barcode = barcode;
        invalidateOverlay();
    }
}
