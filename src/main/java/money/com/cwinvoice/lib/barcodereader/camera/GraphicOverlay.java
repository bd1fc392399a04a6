/*
 * Draws a set of Graphic objects over a camera preview. Adding, removing, clearing, resizing and
 * drawing all synchronize on one lock, so other threads can change the set while the UI thread
 * draws. Each change posts an invalidation. Each draw recomputes scale factors from canvas size
 * over preview size, and graphics can read them to map preview coordinates onto the view.
 */
package money.com.cwinvoice.lib.barcodereader.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    public final Object lock = new Object();
    public int previewWidth;
    public int previewHeight;
    public float widthScaleFactor = 1.0f;
    public float heightScaleFactor = 1.0f;
    public int rotation = 0;
    /**
     * A HashSet ignores duplicates and gives no fixed drawing order.
     */
    public Set<T> graphics = new HashSet<>();

    public static abstract class Graphic {
        public GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public void invalidateOverlay() {
            // postInvalidate lets a graphic request a redraw from any thread.
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        // postInvalidate runs outside the lock and can be called from threads other than the UI
        // thread.
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void setPreviewSize(int previewWidth, int previewHeight, int rotation) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.rotation = rotation;
        }
        postInvalidate();
    }

    public List<T> getGraphics() {
        synchronized (lock) {
            // Returns a copy, so callers can iterate without holding the lock while the set keeps
            // changing.
            return new Vector(graphics);
        }
    }

    /**
     * Holds the value from the latest draw; it is 1.0 before the first draw and stays unchanged
     * while the preview size is zero.
     */
    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // A zero preview size keeps the previous factors and avoids division by zero. For
            // example, a canvas 1080 wide over a preview 720 wide gives a width factor of 1.5.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
