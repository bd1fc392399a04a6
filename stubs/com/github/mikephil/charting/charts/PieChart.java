// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// draws the slices as arcs with a hole and centre text; a tap on a slice selects it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends Chart<PieData> {
    /**
     * This start angle is fixed here, while MPAndroidChart, whose default is also 270, lets it be
     * set and lets the user rotate the pie by dragging.
     */
    private static final float ROTATION = 270f;
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private boolean mDrawEntryLabels = true;
    private CharSequence mCenterText = "";
    private float mCenterX, mCenterY, mRadius;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Percent of the pie radius; 0 draws no hole. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    /** Percent of the pie radius of the half-transparent ring around the hole. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        invalidate();
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    /** Pie entries are addressed by their index. */
    @Override
    protected float xOf(IDataSet<? extends Entry> set, int index) {
        return index;
    }

    @Override
    protected List<Object[]> getLegendEntries() {
        List<Object[]> out = new ArrayList<>();
        IPieDataSet set = mData.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            out.add(new Object[]{set.getColor(i), set.getEntryForIndex(i).getLabel()});
        }
        return out;
    }

    /** Start angle and sweep of every slice, in degrees clockwise from 3 o'clock (animated: as now drawn). */
    private float[][] sliceAngles(boolean animated) {
        IPieDataSet set = mData.getDataSet();
        float sum = mData.getYValueSum();
        float[][] out = new float[set.getEntryCount()][2];
        float angle = ROTATION;
        for (int i = 0; i < out.length; i++) {
            float sweep = sum == 0f ? 0f : Math.abs(set.getEntryForIndex(i).getY()) / sum * 360f * (animated ? mPhaseX * mPhaseY : 1f);
            out[i][0] = angle;
            out[i][1] = sweep;
            angle += sweep;
        }
        return out;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        float shift = Utils.convertDpToPixel(12f);
        mCenterX = mContent.centerX();
        mCenterY = mContent.centerY();
        mRadius = Math.max(0f, Math.min(mContent.width(), mContent.height()) / 2f - shift);
        IPieDataSet set = mData.getDataSet();
        float[][] angles = sliceAngles(true);
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < angles.length; i++) {
            float r = mRadius + (isHighlighted(i) ? shift : 0f);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(new RectF(mCenterX - r, mCenterY - r, mCenterX + r, mCenterY + r),
                    angles[i][0], angles[i][1], true, mPaint);
        }
        if (mTransparentCircleRadiusPercent > mHoleRadiusPercent) {
            mPaint.setColor(Color.argb(100, 255, 255, 255));
            canvas.drawCircle(mCenterX, mCenterY, mRadius * mTransparentCircleRadiusPercent / 100f, mPaint);
        }
        if (mHoleRadiusPercent > 0f) {
            // The hole is always white here, with no setter, while MPAndroidChart lets the hole
            // colour be set.
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(mCenterX, mCenterY, mRadius * mHoleRadiusPercent / 100f, mPaint);
        }
        // entry labels and values in the middle of each slice's ring
        float labelRadius = mRadius * (mHoleRadiusPercent > 0f ? (1f + mHoleRadiusPercent / 100f) / 2f : 0.7f);
        textStyle(set.getValueTextSize(), Color.WHITE, Paint.Align.CENTER);
        for (int i = 0; i < angles.length; i++) {
            double mid = Math.toRadians(angles[i][0] + angles[i][1] / 2f);
            float x = mCenterX + (float) Math.cos(mid) * labelRadius;
            float y = mCenterY + (float) Math.sin(mid) * labelRadius;
            PieEntry e = set.getEntryForIndex(i);
            if (mDrawEntryLabels && e.getLabel() != null) {
                canvas.drawText(e.getLabel(), x, y, mTextPaint);
                y += mTextPaint.getFontSpacing();
            }
            if (set.isDrawValuesEnabled() && set.getValueTextSize() > 0f) {
                canvas.drawText(Utils.formatNumber(e.getY(), 1, true), x, y, mTextPaint);
            }
        }
        textStyle(12f, Color.BLACK, Paint.Align.CENTER);
        String[] lines = mCenterText.toString().split("\n");
        float lineHeight = mTextPaint.getFontSpacing();
        float y = mCenterY - lineHeight * (lines.length - 1) / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        for (String line : lines) {
            canvas.drawText(line, mCenterX, y, mTextPaint);
            y += lineHeight;
        }
    }

    private boolean isHighlighted(int index) {
        if (mIndicesToHighlight != null) {
            for (Highlight h : mIndicesToHighlight) {
                if (h.getX() == index) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        float dx = x - mCenterX, dy = y - mCenterY;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > mRadius || distance < mRadius * mHoleRadiusPercent / 100f) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        float[][] angles = sliceAngles(false);
        for (int i = 0; i < angles.length; i++) {
            float from = ((angle - angles[i][0]) % 360f + 360f) % 360f;
            if (angles[i][1] > 0f && from < angles[i][1]) {
                return new Highlight(i, mData.getDataSet().getEntryForIndex(i).getY(), 0);
            }
        }
        return null;
    }

    @Override
    protected float[] getMarkerPosition(Highlight h) {
        float[][] angles = sliceAngles(true);
        int i = (int) h.getX();
        double mid = Math.toRadians(angles[i][0] + angles[i][1] / 2f);
        return new float[]{mCenterX + (float) Math.cos(mid) * mRadius * 0.75f, mCenterY + (float) Math.sin(mid) * mRadius * 0.75f};
    }
}
