package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.animation.EaseCurve;
import money.com.cwinvoice.view.SlidingTabLayout;

/**
 * Class responsible for drawing the tabs in the {@link money.com.cwinvoice.view.SlidingTabLayout} and indicating the position
 * when scrolling.
 */
public class SlidingTabStrip extends LinearLayout
{

	/**
	 * Static, so a change affects every strip; the selected and unselected title colours are
	 * blended from these two.
	 */
	public static int normalTextColor = 0xff2D2D2D;
	public static int selectedTextColor = 0xff2D2D2D;
	public static class TabColors implements SlidingTabLayout.TabColorizer
	{

		public int[] indicatorColors;
		public int[] dividerColors;

		@Override
		public final int getIndicatorColor(int position)
		{
			// The colour arrays cycle by position and must be non-empty, since an int modulo by
			// zero throws ArithmeticException.
			return indicatorColors[position % indicatorColors.length];
		}

		@Override
		public final int getDividerColor(int position)
		{
			return dividerColors[position % dividerColors.length];
		}

		public void setDividerColors(int... colors)
		{
			dividerColors = colors;
		}

		public void setIndicatorColors(int... colors)
		{
			indicatorColors = colors;
		}
	}

	private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 2;
	/**
	 * A byte, so alpha values above 0x7F would be passed to Color.argb as negative numbers.
	 */
	private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x27;

	public final int borderThickness;
	public final Paint borderPaint;

	public final int foregroundFadedColor;

	public final int indicatorThickness;
	public final Paint indicatorPaint;

	public final float dividerHeightRatio;
	public final Paint dividerPaint;

	public final TabColors defaultTabColorizer;

	public final RectF indicatorBounds = new RectF();

	public int selectedPosition;
	public float positionOffset;

	public SlidingTabLayout.TabColorizer tabColorizer;

	public EaseCurve interpolator;

	public SlidingTabStrip(Context context)
	{
		this(context, null);
	}

	public SlidingTabStrip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// LinearLayout skips onDraw by default; without this the indicator and dividers are never
		// drawn.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		TypedValue outValue = new TypedValue();
		// resolveRefs is true, so data holds the final colour value, not a resource reference.
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
		final int themeForegroundColor = outValue.data;
		foregroundFadedColor = withAlpha(themeForegroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

		defaultTabColorizer = new TabColors();
		defaultTabColorizer.setIndicatorColors(0xff456790);
		defaultTabColorizer.setDividerColors(withAlpha(themeForegroundColor, (byte) 32));

		// Converts dips to pixels, e.g. 2 dp at density 3.0 gives 6 px; the cast truncates.
		borderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
		borderPaint = new Paint();
		borderPaint.setColor(foregroundFadedColor);

		indicatorThickness = (int) (4 * density);
		indicatorPaint = new Paint();

		dividerHeightRatio = 0.5f;
		dividerPaint = new Paint();
		dividerPaint.setStrokeWidth((int) (1 * density));

		interpolator = EaseCurve.fromId(2);
	}


	/**
	 * Set the alpha value of the {@code color} to be the given {@code alpha} value.
	 */
	public static int withAlpha(int color, byte alpha)
	{
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Blend {@code color1} and {@code color2} using the given ratio.
	 *
	 * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend, 0.0
	 *              will return {@code color2}.
	 */
	public static int blendColors(int color1, int color2, float ratio)
	{
		// Channels mix linearly and truncate, e.g. ratio 0.25 with reds 200 and 40 gives 50 + 30 =
		// 80.
		final float inverseRatio = 1f - ratio;
		float a = (Color.alpha(color1) * ratio) + (Color.alpha(color2) * inverseRatio);
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		return Color.argb((int) a, (int) r, (int) g, (int) b);
	}

	/**
	 * Set the scroll position of the tabs. This is used for when the user is scrolling through the
	 * pager.
	 */
	public void setScrollPosition(int position, float positionOffset)
	{
		selectedPosition = position;
		this.positionOffset = positionOffset;
		invalidate();
	}

	/**
	 * Set the {@link SlidingTabLayout.TabColorizer} to be used when drawing the tab
	 */
	public void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer)
	{
		tabColorizer = customTabColorizer;
		invalidate();
	}

	/**
	 * Sets the colors to be used for tab dividers and drops any custom tab colorizer.
	 */
	public void setDividerColors(int... colors)
	{
		tabColorizer = null;
		defaultTabColorizer.setDividerColors(colors);
		invalidate();
	}

	/**
	 * Sets the colors to be used for the indicator and drops any custom tab colorizer.
	 */
	public void setSelectedIndicatorColors(int... colors)
	{
		tabColorizer = null;
		defaultTabColorizer.setIndicatorColors(colors);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas)
	{

		final int height = getHeight();
		final int tabCount = getChildCount();
		// The ratio is clamped to [0, 1], e.g. 0.5 on a 48 px strip gives 24 px dividers.
		final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);
		final SlidingTabLayout.TabColorizer tabColorizer = this.tabColorizer == null ? defaultTabColorizer : this.tabColorizer;

		// The left edge follows t1 and the right edge follows t2, so the two edges move at
		// different rates during a swipe.
		final float t1 = interpolator.accelerate(positionOffset);
		final float t2 = interpolator.decelerate(positionOffset);

		if (tabCount > 0)
		{
			// selectedPosition must be a valid child index, and every child must be a TextView
			// because titles are cast for recolouring.
			final View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(selectedPosition);

			final int prevColor = blendColors(selectedTextColor, normalTextColor, positionOffset);
			final int nextColor = blendColors(normalTextColor, selectedTextColor, positionOffset);

			// Only moves toward the next tab when one exists; on the last tab the indicator stays
			// put.
			if (positionOffset > 0f && selectedPosition < (getChildCount() - 1))
			{
				final View nextTitle = getChildAt(selectedPosition + 1);
				// e.g. t1 = 0.5, current left 0, next left 200 gives 100.
				left = (int) (t1 * nextTitle.getLeft() + (1.0f - t1) * left);
				right = (int) (t2 * nextTitle.getRight() + (1.0f - t2) * right);
				((TextView) nextTitle).setTextColor(prevColor);
			}

			indicatorPaint.setColor(color);
			((TextView) selectedTitle).setTextColor(nextColor);

			// Indicator is inset by this many pixels on each side
			int inset = 80;
			// The inset and the 4 px height are raw pixels, not scaled by density.
			canvas.drawRect(left + inset, height - 4, right - inset, height, indicatorPaint);

		}

		// Vertical separators between the titles
		int separatorTop = (height - dividerHeightPx) / 2;
		// Stops one short so no divider follows the last tab; each divider is vertically centred
		// at the right edge of its tab.
		for (int i = 0; i < tabCount - 1; i++)
		{
			final View child = getChildAt(i);
			dividerPaint.setColor(tabColorizer.getDividerColor(i));
			canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, dividerPaint);
		}
	}

}
