// Stand-in for QBadgeView (q.rorbin:badgeview, not served by Maven Central):
// a View laid over its target (in the parent's overlay) that draws a red count badge at a corner.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class QBadgeView extends View implements Badge {
    private int mBadgeNumber;
    private int mGravity = Gravity.END | Gravity.TOP;
    private float mOffset;
    private float mPadding;
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View mTarget;
    private final View.OnLayoutChangeListener mFollowTarget = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            layout(left, top, right, bottom);
            invalidate();
        }
    };

    public QBadgeView(Context context) {
        super(context);
        mBackgroundPaint.setColor(Color.rgb(230, 70, 60));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mOffset = dp(1f);
        mPadding = dp(5f);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, getResources().getDisplayMetrics()));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Shows the badge over view (which must sit in a ViewGroup), following its position. */
    @Override
    public Badge bindTarget(View view) {
        if (mTarget != null) {
            mTarget.removeOnLayoutChangeListener(mFollowTarget);
            if (mTarget.getParent() instanceof ViewGroup) {
                ((ViewGroup) mTarget.getParent()).getOverlay().remove(this);
            }
        }
        mTarget = view;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).getOverlay().add(this);
            view.addOnLayoutChangeListener(mFollowTarget);
            layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
        invalidate();
        return this;
    }

    @Override
    public View getTargetView() {
        return mTarget;
    }

    /** 0 hides the badge, a negative number shows a plain dot, above 99 shows "99+". */
    @Override
    public Badge setBadgeNumber(int badgeNumber) {
        mBadgeNumber = badgeNumber;
        invalidate();
        return this;
    }

    @Override
    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        mGravity = gravity;
        invalidate();
        return this;
    }

    /** Distance from the target's edges. */
    @Override
    public Badge setGravityOffset(float offset, boolean isDpValue) {
        mOffset = isDpValue ? dp(offset) : offset;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        mPadding = isDpValue ? dp(padding) : padding;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        mTextPaint.setTextSize(isSpValue ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()) : size);
        invalidate();
        return this;
    }

    /** Removes the count (animate is not used by this stand-in). */
    @Override
    public void hide(boolean animate) {
        setBadgeNumber(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBadgeNumber == 0 || mTarget == null || mTarget.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = mBadgeNumber < 0 ? "" : mBadgeNumber > 99 ? "99+" : String.valueOf(mBadgeNumber);
        float textHeight = mTextPaint.descent() - mTextPaint.ascent();
        int height = (int) (text.isEmpty() ? mPadding * 2 : textHeight + mPadding);
        int width = (int) Math.max(height, mTextPaint.measureText(text) + mPadding * 2);
        Rect bounds = new Rect();
        Gravity.apply(mGravity, width, height, new Rect(0, 0, getWidth(), getHeight()),
                (int) mOffset, (int) mOffset, bounds, getLayoutDirection());
        RectF badge = new RectF(bounds);
        canvas.drawRoundRect(badge, height / 2f, height / 2f, mBackgroundPaint);
        canvas.drawText(text, badge.centerX(), badge.centerY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
    }
}
