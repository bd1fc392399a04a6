/*
 * Draws an ImageSpan's drawable through a weakly held cache. If the cached drawable is collected,
 * getDrawable builds it again. getSize reports the drawable's right edge as the width and copies
 * the paint's font metrics, so the span does not change the line height. draw shifts the drawable
 * vertically before painting it.
 */
package app.text.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class WeakDrawableSpan extends ImageSpan {

    public WeakReference<Drawable> drawableRef;

    public WeakDrawableSpan(Context context, int resourceId) {
        super(context,resourceId);
    }

    /**
     * When the weak reference is empty or cleared, a new drawable is fetched and cached.
     */
    public final Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = drawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            drawableRef = new WeakReference<>(d);
        }

        return d;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start_, int end_, float x_,
                     int top_, int y_, int bottom_, Paint paint) {

        Drawable b = getCachedDrawable();
        canvas.save();

        // Centers the drawable vertically against the text's font metrics.
        int transY = ((b.getIntrinsicHeight()-paint.getFontMetricsInt().descent+paint.getFontMetricsInt().ascent)/2
                + bottom_ - b.getBounds().bottom);

        // Example: intrinsic height 20, descent 8, ascent -32, bottom_ 100, bounds bottom 20 gives
        // (20-8-32)/2 + 100 - 20 = 70.
        canvas.translate(x_, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start_, int end_, Paint.FontMetricsInt fm_) {

        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        if (fm_ != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm_.ascent = fmPaint.ascent;
            fm_.descent = fmPaint.descent;

            fm_.top = fmPaint.top;
            fm_.bottom = fmPaint.bottom;
        }

        // With bounds (0,0,24,24), the span is 24 pixels wide.
        return rect.right;
    }
}
