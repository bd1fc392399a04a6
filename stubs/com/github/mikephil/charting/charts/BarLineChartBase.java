// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// a chart with x/y axes: maps values to pixels, draws grid, axis lines and labels; subclasses draw the data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected boolean mDrawGridBackground;
    protected boolean mDrawBorders;
    protected boolean mPinchZoomEnabled;
    protected boolean mScaleEnabled = true;
    protected boolean mDragEnabled = true;
    protected int mMaxVisibleCount = 100;
    /** Value range shown in mContent. */
    protected float mMinX, mMaxX, mMinY, mMaxY;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /** Stored only: this stand-in neither zooms nor scrolls. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        // Stored only as well; nothing scales.
        mScaleEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        // Stored only; nothing drags.
        mDragEnabled = enabled;
    }

    /** Values are written only while the chart has fewer entries than this. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    /** Extra x room on both sides of the data (bars need half a bar width). */
    protected float getXPadding() {
        return 0f;
    }

    protected float toPxX(float x) {
        return mContent.left + (x - mMinX) / (mMaxX - mMinX) * mContent.width();
    }

    protected float toPxY(float y) {
        return mContent.bottom - (y - mMinY) / (mMaxY - mMinY) * mContent.height();
    }

    protected boolean drawValuesAllowed() {
        return mData.getEntryCount() < mMaxVisibleCount;
    }

    protected abstract void drawData(Canvas canvas);

    @Override
    protected void drawChart(Canvas canvas) {
        float pad = getXPadding();
        mMinX = mData.getXMin() - pad;
        mMaxX = mData.getXMax() + pad;
        if (mMaxX <= mMinX) {
            mMinX -= 1f;
            mMaxX += 1f;
        }
        float spread = Math.abs(mData.getYMax() - mData.getYMin());
        // With all y values equal, the range grows by a tenth of max(1, |y|) each way, so all 5
        // gives 4.5 to 5.5; MPAndroidChart first widens by 1 each way, giving 3.8 to 6.2 with its
        // default 10% spaces.
        if (spread == 0f) {
            spread = Math.max(1f, Math.abs(mData.getYMax()));
        }
        // Only the left axis's custom minimum and maximum are read, and the range serves both
        // axes; MPAndroidChart gives the right axis its own range and limits.
        mMinY = mAxisLeft.isAxisMinCustom() ? mAxisLeft.mAxisMinimum : mData.getYMin() - spread * 0.1f;
        mMaxY = mAxisLeft.isAxisMaxCustom() ? mAxisLeft.mAxisMaximum : mData.getYMax() + spread * 0.1f;
        if (mMaxY <= mMinY) {
            mMaxY = mMinY + 1f;
        }
        float gap = Utils.convertDpToPixel(5f);
        float[] yLabels = mAxisLeft.computeEntries(mMinY, mMaxY);
        float yStep = yLabels.length > 1 ? yLabels[1] - yLabels[0] : 0f;
        float[] xLabels = mXAxis.computeEntries(mData.getXMin(), mData.getXMax());
        float xStep = xLabels.length > 1 ? xLabels[1] - xLabels[0] : 1f;

        // room for the labels outside the data area
        textStyle(mAxisLeft.getTextSize(), mAxisLeft.getTextColor(), Paint.Align.RIGHT);
        float lineHeight = mTextPaint.getFontSpacing();
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (axis.isEnabled() && axis.isDrawLabelsEnabled() && axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
                float width = 0f;
                for (float v : yLabels) {
                    width = Math.max(width, mTextPaint.measureText(axis.getFormattedLabel(v, yStep)));
                }
                if (axis == mAxisLeft) {
                    mContent.left += width + gap;
                } else {
                    mContent.right -= width + gap;
                }
            }
        }
        XAxis.XAxisPosition pos = mXAxis.getPosition();
        boolean xTop = pos == XAxis.XAxisPosition.TOP || pos == XAxis.XAxisPosition.BOTH_SIDED;
        boolean xBottom = pos == XAxis.XAxisPosition.BOTTOM || pos == XAxis.XAxisPosition.BOTH_SIDED;
        boolean xLabelsShown = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        mContent.top += xLabelsShown && xTop ? lineHeight + gap : lineHeight / 2f;
        mContent.bottom -= xLabelsShown && xBottom ? lineHeight + gap : lineHeight / 2f;

        mPaint.setStyle(Paint.Style.FILL);
        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        mPaint.setStrokeWidth(Utils.convertDpToPixel(0.8f));
        mPaint.setColor(Color.GRAY);

        // y grid lines, labels and axis lines
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean left = axis == mAxisLeft;
            boolean inside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
            textStyle(axis.getTextSize(), axis.getTextColor(), left != inside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float labelX = left ? (inside ? mContent.left + gap : mContent.left - gap)
                    : (inside ? mContent.right - gap : mContent.right + gap);
            for (float v : yLabels) {
                float y = toPxY(v);
                if (axis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
                }
                if (axis.isDrawLabelsEnabled()) {
                    canvas.drawText(axis.getFormattedLabel(v, yStep), labelX, y - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
                }
            }
            if (axis.isDrawZeroLineEnabled() && mMinY < 0f && mMaxY > 0f) {
                canvas.drawLine(mContent.left, toPxY(0f), mContent.right, toPxY(0f), mPaint);
            }
            if (axis.isDrawAxisLineEnabled()) {
                float x = left ? mContent.left : mContent.right;
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
        }

        // x grid lines, labels and axis lines
        if (mXAxis.isEnabled()) {
            textStyle(mXAxis.getTextSize(), mXAxis.getTextColor(), Paint.Align.CENTER);
            for (float v : xLabels) {
                float x = toPxX(v);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
                }
                if (!xLabelsShown) {
                    continue;
                }
                String label = mXAxis.getFormattedLabel(v, xStep);
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = mTextPaint.measureText(label) / 2f;
                    x = Math.max(half, Math.min(getWidth() - half, x));
                }
                if (xBottom) {
                    canvas.drawText(label, x, mContent.bottom + gap - mTextPaint.ascent(), mTextPaint);
                }
                if (xTop) {
                    canvas.drawText(label, x, mContent.top - gap - mTextPaint.descent(), mTextPaint);
                }
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                if (xBottom || pos == XAxis.XAxisPosition.BOTTOM_INSIDE) {
                    canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mPaint);
                }
                if (xTop || pos == XAxis.XAxisPosition.TOP_INSIDE) {
                    canvas.drawLine(mContent.left, mContent.top, mContent.right, mContent.top, mPaint);
                }
            }
        }
        if (mDrawBorders) {
            // Borders use the gray 0.8dp axis paint; MPAndroidChart's default border is black and
            // 1dp wide.
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(mContent, mPaint);
        }

        int save = canvas.save();
        canvas.clipRect(mContent.left, mContent.top - lineHeight, mContent.right, mContent.bottom);
        drawData(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected float[] getMarkerPosition(com.github.mikephil.charting.highlight.Highlight h) {
        return new float[]{toPxX(h.getX()), toPxY(h.getY() * mPhaseY)};
    }
}
