/*
 * Draws the scan overlay state for the camera screen. Colours, status text and text size come from
 * the ViewfinderView styled attributes, and the laser and result colours depend on the current
 * theme index. The decoder feeds candidate ResultPoints through addPossibleResultPoint. Each
 * onDraw gets the crop rectangle from CameraManager and records its top and bottom in static
 * fields. It then chooses the paint colour from resultVisible and moves the points gathered since
 * the last draw into lastResultPoints.
 */
package money.com.cwinvoice.lib.zxing.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;

import money.com.cwinvoice.R;
import app.feature.ThemeManager;
import app.camera.CameraManager;

import java.util.Collection;
import java.util.HashSet;

public final class ViewfinderView extends View {
    /**
     * Static, so all instances share them; they stay 0 until the first onDraw that has a crop
     * rectangle.
     */
    public static int frameTop = 0;
    public static int frameBottom = 0;
    /**
     * 透明度序列
     */
    public static final int[] scannerAlpha = {0, 64, 128, 192, 255, 192, 128, 64};
    public final Paint paint;
    public final int maskColor;
    public final int resultColor;
    public final int cornerColor;
    public final int borderColor;
    public final int textColor;
    public final String statusText;
    public final int resultMaskColor;
    public final float textSize;
    public int scanLinePosition;
    public final int laserColor;
    public final int frameColor;
    public Bitmap resultBitmap;
    public Collection<ResultPoint> possibleResultPoints;
    public Collection<ResultPoint> lastResultPoints;
    public final int laserColorOverride;
    public boolean resultVisible;
    public final Paint resultPaint;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewfinderView);

        // The indices are positions in R.styleable.ViewfinderView. The defaults 0x00FF00 and 0xFFFFFF
        // have alpha 0, so they are fully transparent when the attribute is unset.
        laserColor = typedArray.getColor(7, 0x00FF00);
        resultMaskColor = typedArray.getColor(1, 0xFFAAAAAA);
        frameColor = typedArray.getColor(3, 0xFFFFFF);
        maskColor = typedArray.getColor(10, 0xC0FFFF00);
        cornerColor = typedArray.getColor(8, 0x60000000);
        borderColor = typedArray.getColor(9, 0xB0000000);

        textColor = typedArray.getColor(5, 0x90FFFFFF);
        statusText = typedArray.getString(4);
        // Read as a plain float with a default of 36, not as a dimension, so no density scaling is
        // applied here.
        textSize = typedArray.getFloat(6, 36);

        paint = new Paint();
        resultPaint = new Paint();
        paint.setAntiAlias(true);
        scanLinePosition = 0;
        // Starts with room for 5; the set is replaced, not cleared, on each draw that finds
        // points.
        possibleResultPoints = new HashSet<>(5);
        // Theme index 1 selects the pale laser colour and the theme's primary colour for results;
        // any other index uses fixed ARGB colours.
        this.laserColorOverride = ThemeManager.themeIndex == 1 ? 0xFFFFF0F0 : 0xFFFFE9C5;
        this.resultColor = ThemeManager.themeIndex == 1 ? ContextCompat.getColor(context, ThemeManager.themePrimaryRes) : 0xFF91DC5A;

    }

    public void addPossibleResultPoint(ResultPoint point) {
        // Points collect here until the next onDraw takes them, and the HashSet drops points that
        // ResultPoint equality treats as duplicates.
        possibleResultPoints.add(point);
    }

    public void clearResultBitmap() {
        resultBitmap = null;
        // With resultBitmap null again, the next onDraw takes the live-scan branch.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draws nothing when there is no camera manager or no crop rectangle yet.
        if (CameraManager.getInstance() == null) {
            return;
        }
        Rect rect = CameraManager.getInstance().computeCropRect();
        if (rect == null) {
            return;
        }

        // Capture happens while either value is 0. Once both are set they are kept, even if a
        // later crop rectangle differs.
        if (frameTop == 0 || frameBottom == 0) {
            frameTop = rect.top;
            frameBottom = rect.bottom;
        }

        if (resultBitmap == null) {
            if (!resultVisible) {
                paint.setColor(laserColorOverride);
            } else {
                paint.setColor(resultColor);
            }
            resultPaint.setColor(resultMaskColor);

            // Swaps in a fresh set so points arrive in one set while the previous batch is read.
            // For example, three points added mean the next draw leaves lastResultPoints holding
            // those three. A following draw with no new points sets it to null.
            Collection<ResultPoint> currentPossible = possibleResultPoints;
            if (currentPossible.isEmpty()) {
                lastResultPoints = null;
            } else {
                possibleResultPoints = new HashSet<>(5);
                lastResultPoints = currentPossible;

            }

        }
    }
}
