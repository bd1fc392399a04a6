// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// draws each entry as a rect from zero to its value; a tap inside a drawn bar selects it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean mDrawBarShadow;
    private boolean mDrawValueAboveBar = true;
    /** Bars as last laid out (full height, whatever the animation): rect, data set index, entry. */
    private final List<Object[]> mDrawnBars = new ArrayList<>();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    @Override
    protected float getXPadding() {
        return mData.getBarWidth() / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        mDrawnBars.clear();
        float half = mData.getBarWidth() / 2f;
        float base = toPxY(Math.max(mMinY, Math.min(mMaxY, 0f)));
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            textStyle(set.getValueTextSize(), Color.BLACK, Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float top = toPxY(e.getY() * mPhaseY);
                RectF bar = new RectF(toPxX(e.getX() - half), Math.min(top, base), toPxX(e.getX() + half), Math.max(top, base));
                mPaint.setStyle(Paint.Style.FILL);
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(bar.left, mContent.top, bar.right, mContent.bottom, mPaint);
                }
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(bar, mPaint);
                if (isHighlighted(s, e.getX())) {
                    mPaint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(bar, mPaint);
                }
                float fullTop = toPxY(e.getY());
                mDrawnBars.add(new Object[]{new RectF(bar.left, Math.min(fullTop, base), bar.right, Math.max(fullTop, base)), s, e});
                if (set.isDrawValuesEnabled() && drawValuesAllowed() && set.getValueTextSize() > 0f) {
                    float gap = Utils.convertDpToPixel(4.5f);
                    // Values of negative bars are placed like positive ones, from the bar's top;
                    // MPAndroidChart puts a negative bar's value below its bottom end.
                    float y = mDrawValueAboveBar ? bar.top - gap - mTextPaint.descent() : bar.top + gap - mTextPaint.ascent();
                    canvas.drawText(Utils.formatNumber(e.getY(), e.getY() == Math.round(e.getY()) ? 0 : 1, true), bar.centerX(), y, mTextPaint);
                }
            }
        }
    }

    private boolean isHighlighted(int dataSet, float x) {
        if (mIndicesToHighlight != null) {
            for (Highlight h : mIndicesToHighlight) {
                if (h.getDataSetIndex() == dataSet && h.getX() == x) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        // A tap outside every bar, even just above one, selects nothing; MPAndroidChart's bar
        // highlighter picks the entry nearest the touch's x.
        for (int i = mDrawnBars.size() - 1; i >= 0; i--) {
            Object[] bar = mDrawnBars.get(i);
            if (((RectF) bar[0]).contains(x, y)) {
                BarEntry e = (BarEntry) bar[2];
                return new Highlight(e.getX(), e.getY(), (Integer) bar[1]);
            }
        }
        return null;
    }
}
