// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// draws each data set as a path with optional fill and circles; a tap selects the point nearest in x.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            int count = (int) Math.ceil(set.getEntryCount() * mPhaseX);
            if (count == 0) {
                continue;
            }
            float[] xs = new float[count];
            float[] ys = new float[count];
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                xs[i] = toPxX(e.getX());
                ys[i] = toPxY(e.getY() * mPhaseY);
            }
            Path path = new Path();
            path.moveTo(xs[0], ys[0]);
            float k = set.getCubicIntensity();
            for (int i = 1; i < count; i++) {
                LineDataSet.Mode mode = set.getMode();
                if (mode == LineDataSet.Mode.STEPPED) {
                    path.lineTo(xs[i], ys[i - 1]);
                    path.lineTo(xs[i], ys[i]);
                } else if (mode == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    float mid = (xs[i - 1] + xs[i]) / 2f;
                    path.cubicTo(mid, ys[i - 1], mid, ys[i], xs[i], ys[i]);
                } else if (mode == LineDataSet.Mode.CUBIC_BEZIER) {
                    // control points follow the slope through each point's neighbours
                    int p = Math.max(i - 2, 0), n = Math.min(i + 1, count - 1);
                    path.cubicTo(xs[i - 1] + (xs[i] - xs[p]) * k, ys[i - 1] + (ys[i] - ys[p]) * k,
                            xs[i] - (xs[n] - xs[i - 1]) * k, ys[i] - (ys[n] - ys[i - 1]) * k, xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                // The fill always runs down to the bottom of the content area, while
                // MPAndroidChart's default fill formatter fills to zero when the data crosses it,
                // and otherwise to the axis minimum or maximum.
                fill.lineTo(xs[count - 1], mContent.bottom);
                fill.lineTo(xs[0], mContent.bottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                // This fills with the line colour at a fixed alpha, while MPAndroidChart uses the
                // data set's own fill colour and fill alpha.
                mPaint.setColor((set.getColor() & 0x00FFFFFF) | 0x55000000);
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
            mPaint.setColor(set.getColor());
            canvas.drawPath(path, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
            textStyle(set.getValueTextSize(), Color.BLACK, Paint.Align.CENTER);
            for (int i = 0; i < count; i++) {
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getCircleColor(i));
                    canvas.drawCircle(xs[i], ys[i], Utils.convertDpToPixel(set.getCircleRadius()), mPaint);
                    if (set.isDrawCircleHoleEnabled() && set.getCircleHoleRadius() < set.getCircleRadius()) {
                        mPaint.setColor(set.getCircleHoleColor());
                        canvas.drawCircle(xs[i], ys[i], Utils.convertDpToPixel(set.getCircleHoleRadius()), mPaint);
                    }
                }
                if (set.isDrawValuesEnabled() && drawValuesAllowed() && set.getValueTextSize() > 0f) {
                    float y = set.getEntryForIndex(i).getY();
                    canvas.drawText(Utils.formatNumber(y, y == Math.round(y) ? 0 : 1, true), xs[i],
                            ys[i] - Utils.convertDpToPixel(set.getCircleRadius() + 3f), mTextPaint);
                }
            }
        }
        if (mIndicesToHighlight != null) {
            mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
            // The colour is fixed and only a vertical line is drawn here, while MPAndroidChart
            // uses the data set's highlight colour and by default draws a horizontal line as well.
            mPaint.setColor(Color.rgb(255, 170, 90));
            for (Highlight h : mIndicesToHighlight) {
                float x = toPxX(h.getX());
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
        }
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (!mContent.contains(x, y)) {
            return null;
        }
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float distance = Math.abs(toPxX(e.getX()) - x) + Math.abs(toPxY(e.getY()) - y) / 1000f;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return best;
    }
}
