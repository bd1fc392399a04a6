// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// a View that holds the data, draws it (subclasses), the legend and the marker, and reports taps.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected OnChartValueSelectedListener mSelectionListener;
    protected IMarker mMarker;
    protected Highlight[] mIndicesToHighlight;
    protected boolean mTouchEnabled = true;
    protected float mExtraTop, mExtraRight, mExtraBottom, mExtraLeft;
    protected float mPhaseX = 1f, mPhaseY = 1f;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Area left for the data after padding, extra offsets and legend. */
    protected final RectF mContent = new RectF();
    private float mDownX, mDownY;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /**
     * This only redraws, while MPAndroidChart's charts recompute their value ranges, legend and
     * offsets when this is called.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Offsets in dp. */
    public void setExtraTopOffset(float offset) {
        mExtraTop = Utils.convertDpToPixel(offset);
    }

    public void setExtraRightOffset(float offset) {
        mExtraRight = Utils.convertDpToPixel(offset);
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottom = Utils.convertDpToPixel(offset);
    }

    public void setExtraLeftOffset(float offset) {
        mExtraLeft = Utils.convertDpToPixel(offset);
    }

    /** Draws the data from left to right over durationMillis. */
    public void animateX(int durationMillis) {
        animatePhase(durationMillis, true);
    }

    /** Grows the data from the bottom over durationMillis. */
    public void animateY(int durationMillis) {
        animatePhase(durationMillis, false);
    }

    private void animatePhase(int durationMillis, final boolean x) {
        if (x) {
            mPhaseX = 0f;
        } else {
            mPhaseY = 0f;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float phase = (Float) animation.getAnimatedValue();
                if (x) {
                    mPhaseX = phase;
                } else {
                    mPhaseY = phase;
                }
                invalidate();
            }
        });
        animator.start();
    }

    /** null or an empty array clears the selection. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    public void highlightValue(Highlight high) {
        highlightValue(high, false);
    }

    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = high == null ? null : getEntryForHighlight(high);
        highlightValues(e == null ? null : new Highlight[]{high});
        if (callListener && mSelectionListener != null) {
            if (e == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, high);
            }
        }
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    /** The entry of data set h.getDataSetIndex() at x h.getX() (for pie charts: at index x). */
    public Entry getEntryForHighlight(Highlight h) {
        // This takes the first entry whose x equals h's x exactly, while MPAndroidChart looks the
        // entry up by the x closest to h's x; only pie charts there also go by index.
        IDataSet<? extends Entry> set = mData == null ? null : mData.getDataSetByIndex(h.getDataSetIndex());
        if (set == null) {
            return null;
        }
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (xOf(set, i) == h.getX()) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    protected float xOf(IDataSet<? extends Entry> set, int index) {
        return set.getEntryForIndex(index).getX();
    }

    /** The entry drawn under the pixel (x, y) (as drawn once any animation is over), or null. */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** Pixel position a marker for h points at. */
    protected abstract float[] getMarkerPosition(Highlight h);

    protected abstract void drawChart(Canvas canvas);

    /** Colour and label per legend entry: one per data set (pie: one per slice). */
    protected List<Object[]> getLegendEntries() {
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            out.add(new Object[]{set.getColor(), set.getLabel()});
        }
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data or no entries this stub leaves the view blank, while MPAndroidChart draws
        // its no-data text in the middle of the chart.
        if (mData == null || mData.getEntryCount() == 0) {
            return;
        }
        mContent.set(getPaddingLeft() + mExtraLeft, getPaddingTop() + mExtraTop,
                getWidth() - getPaddingRight() - mExtraRight, getHeight() - getPaddingBottom() - mExtraBottom);
        if (mLegend.isEnabled()) {
            drawLegend(canvas, getLegendEntries());
        }
        drawChart(canvas);
        if (mDescription.isEnabled() && mDescription.getText() != null && !mDescription.getText().isEmpty()) {
            textStyle(mDescription.getTextSize(), mDescription.getTextColor(), Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - getPaddingRight() - Utils.convertDpToPixel(5f),
                    getHeight() - getPaddingBottom() - Utils.convertDpToPixel(5f), mTextPaint);
        }
        if (mMarker != null && mIndicesToHighlight != null) {
            for (Highlight h : mIndicesToHighlight) {
                Entry e = getEntryForHighlight(h);
                if (e != null) {
                    float[] pos = getMarkerPosition(h);
                    h.setDraw(pos[0], pos[1]);
                    mMarker.refreshContent(e, h);
                    mMarker.draw(canvas, pos[0], pos[1]);
                }
            }
        }
    }

    protected void textStyle(float sizeDp, int color, Paint.Align align) {
        mTextPaint.setTextSize(Utils.convertDpToPixel(sizeDp));
        mTextPaint.setColor(color);
        mTextPaint.setTextAlign(align);
    }

    /** Draws the legend and takes its room from mContent (vertical: a side column; horizontal: a bottom row). */
    private void drawLegend(Canvas canvas, List<Object[]> entries) {
        Legend.LegendForm form = mLegend.getForm();
        textStyle(mLegend.getTextSize(), mLegend.getTextColor(), Paint.Align.LEFT);
        float formSize = Utils.convertDpToPixel(mLegend.getFormSize());
        float gap = Utils.convertDpToPixel(5f);
        float lineHeight = Math.max(formSize, mTextPaint.getFontSpacing());
        List<Object[]> shown = new ArrayList<>();
        float maxWidth = 0f;
        for (Object[] entry : entries) {
            // A legend form of NONE drops every entry here, so no legend is drawn at all, while
            // MPAndroidChart only leaves out the form and still draws the labels.
            if (entry[1] != null && !((String) entry[1]).isEmpty() && form != Legend.LegendForm.NONE) {
                shown.add(entry);
                maxWidth = Math.max(maxWidth, mTextPaint.measureText((String) entry[1]));
            }
        }
        if (shown.isEmpty()) {
            return;
        }
        boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float x, y;
        if (vertical) {
            float width = formSize + gap + maxWidth + gap;
            Legend.LegendHorizontalAlignment align = mLegend.getHorizontalAlignment();
            if (align == Legend.LegendHorizontalAlignment.RIGHT) {
                x = mContent.right - width + gap;
                mContent.right -= width;
            } else if (align == Legend.LegendHorizontalAlignment.LEFT) {
                x = mContent.left;
                mContent.left += width;
            } else {
                x = mContent.centerX() - width / 2f;
            }
            y = mContent.bottom - shown.size() * lineHeight;
        } else {
            x = mContent.left;
            y = mContent.bottom - lineHeight;
            mContent.bottom -= lineHeight + gap;
        }
        for (Object[] entry : shown) {
            float cy = y + lineHeight / 2f;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor((Integer) entry[0]);
            if (form == Legend.LegendForm.LINE) {
                mPaint.setStrokeWidth(Utils.convertDpToPixel(3f));
                canvas.drawLine(x, cy, x + formSize, cy, mPaint);
            } else if (form == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + formSize / 2f, cy, formSize / 2f, mPaint);
            } else if (form != Legend.LegendForm.EMPTY) {
                canvas.drawRect(x, cy - formSize / 2f, x + formSize, cy + formSize / 2f, mPaint);
            }
            String label = (String) entry[1];
            canvas.drawText(label, x + formSize + gap, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
            if (vertical) {
                y += lineHeight;
            } else {
                x += formSize + gap + mTextPaint.measureText(label) + 2 * gap;
            }
        }
    }

    /** A tap selects the entry under the finger (again: deselects) and tells the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - mDownX, event.getY() - mDownY) <= slop) {
                    Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                    boolean same = h != null && mIndicesToHighlight != null && h.equalTo(mIndicesToHighlight[0]);
                    highlightValue(same ? null : h, true);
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
