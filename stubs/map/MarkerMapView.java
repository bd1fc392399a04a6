// Stand-in for the Google map of the offers screen: a Google map (play-services-maps) is drawn by the
// Play services app of a device, which is not here. This plain View draws the marker bitmaps it is
// given in rows over a street-grid backdrop and reports a tap on one of them.
package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MarkerMapView extends View {

    public interface OnMarkerClickListener {
        void onMarkerClick(Object tag);
    }

    private final List<Bitmap> mBitmaps = new ArrayList<>();
    private final List<Object> mTags = new ArrayList<>();
    private final List<RectF> mBounds = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMarkerClickListener mListener;
    private float mDownX, mDownY;

    public MarkerMapView(Context context) {
        this(context, null);
    }

    public MarkerMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a marker after the ones already there; tag is what a tap on it reports. */
    public void addMarker(Bitmap bitmap, Object tag) {
        mBitmaps.add(bitmap);
        mTags.add(tag);
        mBounds.add(new RectF());
        placeMarkers();
        invalidate();
    }

    public void clear() {
        mBitmaps.clear();
        mTags.clear();
        mBounds.clear();
        invalidate();
    }

    public int getMarkerCount() {
        return mBitmaps.size();
    }

    /** Where marker index is drawn, in this view's pixels. */
    public RectF getMarkerBounds(int index) {
        return mBounds.get(index);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mListener = listener;
    }

    /** Rows from the top left, a gap of 16 dp around each marker, wrapping at the right edge. */
    private void placeMarkers() {
        float gap = 16 * getResources().getDisplayMetrics().density;
        float x = getPaddingLeft() + gap, y = getPaddingTop() + gap, rowHeight = 0;
        for (int i = 0; i < mBitmaps.size(); i++) {
            Bitmap bitmap = mBitmaps.get(i);
            if (x > getPaddingLeft() + gap && x + bitmap.getWidth() > getWidth() - getPaddingRight()) {
                x = getPaddingLeft() + gap;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            mBounds.get(i).set(x, y, x + bitmap.getWidth(), y + bitmap.getHeight());
            x += bitmap.getWidth() + gap;
            rowHeight = Math.max(rowHeight, bitmap.getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeMarkers();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(236, 233, 225));
        float street = 48 * getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        for (float x = street / 2; x < getWidth(); x += street) {
            canvas.drawLine(x, 0, x, getHeight(), mPaint);
        }
        for (float y = street / 2; y < getHeight(); y += street) {
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        }
        for (int i = 0; i < mBitmaps.size(); i++) {
            canvas.drawBitmap(mBitmaps.get(i), mBounds.get(i).left, mBounds.get(i).top, null);
        }
    }

    /** A tap (down and up within the touch slop) on a marker reports that marker's tag. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - mDownX, event.getY() - mDownY) <= slop) {
                    for (int i = mBounds.size() - 1; i >= 0; i--) {
                        if (mBounds.get(i).contains(event.getX(), event.getY())) {
                            if (mListener != null) {
                                mListener.onMarkerClick(mTags.get(i));
                            }
                            break;
                        }
                    }
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
