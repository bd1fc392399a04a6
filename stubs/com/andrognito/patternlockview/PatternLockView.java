// Stand-in for PatternLockView (com.andrognito.patternlockview:patternlockview, not served by Maven Central):
// a View with a 3x3 grid of dots; a finger drawn across the dots makes the pattern.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    /** How the drawn pattern is coloured. */
    public @interface PatternViewMode {
        int CORRECT = 0;
        int AUTO_DRAW = 1;
        int WRONG = 2;
    }

    /** One dot of the grid. */
    public static class Dot {
        private final int mRow;
        private final int mColumn;

        public Dot(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dot && ((Dot) o).mRow == mRow && ((Dot) o).mColumn == mColumn;
        }

        @Override
        public int hashCode() {
            return mRow * 31 + mColumn;
        }

        @Override
        public String toString() {
            return "(Row = " + mRow + ", Col = " + mColumn + ")";
        }
    }

    /**
     * Fixed at 3 here, unlike the library, where setDotCount or a layout attribute sets the dot
     * count.
     */
    private final int mDotCount = 3;
    private final List<Dot> mPattern = new ArrayList<>();
    private final List<PatternLockViewListener> mListeners = new ArrayList<>();
    private int mViewMode = PatternViewMode.CORRECT;
    private boolean mInputEnabled = true;
    private boolean mTactileFeedbackEnabled = true;
    private boolean mDrawing;
    private float mFingerX, mFingerY;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        // The attributes go only to View; layout attributes for colours, sizes and dot count are
        // not read here, unlike the library, which takes them from the layout.
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeWidth(3f * mDensity);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        mListeners.add(listener);
    }

    public void removePatternLockListener(PatternLockViewListener listener) {
        mListeners.remove(listener);
    }

    public void setViewMode(int patternViewMode) {
        mViewMode = patternViewMode;
        invalidate();
    }

    public int getPatternViewMode() {
        return mViewMode;
    }

    public void setInputEnabled(boolean inputEnabled) {
        mInputEnabled = inputEnabled;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mTactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public int getDotCount() {
        return mDotCount;
    }

    /** A copy of the dots drawn so far. */
    public List<Dot> getPattern() {
        return new ArrayList<>(mPattern);
    }

    /** Shows the given pattern in the given mode, as if drawn. */
    public void setPattern(int patternViewMode, List<Dot> pattern) {
        mPattern.clear();
        mPattern.addAll(pattern);
        setViewMode(patternViewMode);
    }

    public void clearPattern() {
        mPattern.clear();
        mDrawing = false;
        mViewMode = PatternViewMode.CORRECT;
        invalidate();
        for (PatternLockViewListener l : new ArrayList<>(mListeners)) {
            l.onCleared();
        }
    }

    private float cellSize() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / (float) mDotCount;
    }

    private float centerX(int column) {
        float grid = cellSize() * mDotCount;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - grid) / 2f;
        return left + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        float grid = cellSize() * mDotCount;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - grid) / 2f;
        return top + cellSize() * (row + 0.5f);
    }

    private int stateColor() {
        // Fixed colours here, unlike the library, where the normal, correct and wrong state
        // colours can be set; AUTO_DRAW gets the same colour as CORRECT.
        return mViewMode == PatternViewMode.WRONG ? Color.rgb(229, 57, 53) : Color.rgb(33, 150, 243);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mPattern.isEmpty()) {
            Path path = new Path();
            for (int i = 0; i < mPattern.size(); i++) {
                Dot dot = mPattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(dot.getColumn()), centerY(dot.getRow()));
                } else {
                    path.lineTo(centerX(dot.getColumn()), centerY(dot.getRow()));
                }
            }
            if (mDrawing) {
                path.lineTo(mFingerX, mFingerY);
            }
            mPathPaint.setColor(stateColor());
            canvas.drawPath(path, mPathPaint);
        }
        for (int row = 0; row < mDotCount; row++) {
            for (int column = 0; column < mDotCount; column++) {
                boolean selected = mPattern.contains(new Dot(row, column));
                mDotPaint.setColor(selected ? stateColor() : Color.GRAY);
                canvas.drawCircle(centerX(column), centerY(row), (selected ? 12f : 8f) * mDensity, mDotPaint);
            }
        }
    }

    /** The dot whose hit circle (a third of a cell around its centre) holds the point, or null. */
    private Dot dotAt(float x, float y) {
        float radius = cellSize() / 3f;
        for (int row = 0; row < mDotCount; row++) {
            for (int column = 0; column < mDotCount; column++) {
                if (Math.hypot(x - centerX(column), y - centerY(row)) <= radius) {
                    return new Dot(row, column);
                }
            }
        }
        return null;
    }

    /** Adds the dot (and a skipped dot half-way on a straight line from the last one) if new. */
    private boolean addDot(Dot dot) {
        if (dot == null || mPattern.contains(dot)) {
            return false;
        }
        if (!mPattern.isEmpty()) {
            Dot last = mPattern.get(mPattern.size() - 1);
            int dr = dot.getRow() - last.getRow(), dc = dot.getColumn() - last.getColumn();
            if (dr % 2 == 0 && dc % 2 == 0) {
                Dot middle = new Dot(last.getRow() + dr / 2, last.getColumn() + dc / 2);
                if (!mPattern.contains(middle)) {
                    mPattern.add(middle);
                }
            }
        }
        mPattern.add(dot);
        if (mTactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInputEnabled || !isEnabled()) {
            return false;
        }
        mFingerX = event.getX();
        mFingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPattern.clear();
                mViewMode = PatternViewMode.CORRECT;
                mDrawing = false;
                startIfOnDot();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDrawing) {
                    startIfOnDot();
                } else if (addDot(dotAt(mFingerX, mFingerY))) {
                    notifyProgress();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (mDrawing) {
                    mDrawing = false;
                    List<Dot> pattern = getPattern();
                    for (PatternLockViewListener l : new ArrayList<>(mListeners)) {
                        l.onComplete(pattern);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDrawing) {
                    clearPattern();
                }
                return true;
            default:
                return false;
        }
    }

    private void startIfOnDot() {
        if (addDot(dotAt(mFingerX, mFingerY))) {
            mDrawing = true;
            for (PatternLockViewListener l : new ArrayList<>(mListeners)) {
                l.onStarted();
            }
            notifyProgress();
        }
    }

    private void notifyProgress() {
        List<Dot> pattern = getPattern();
        for (PatternLockViewListener l : new ArrayList<>(mListeners)) {
            l.onProgress(pattern);
        }
    }
}
