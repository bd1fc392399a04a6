/*
 * Keeps a scrollable row of titles in step with a ViewPager. setViewPager clears tabStrip, builds
 * one equally weighted TextView per adapter page and installs InternalViewPagerListener on the
 * pager. Each pager callback then moves the strip's indicator, scrolls this view so the current
 * title stays in sight, and is forwarded to the caller's listener. A title click is mapped back to
 * its child index and becomes setCurrentItem, which drives those same callbacks.
 */
package money.com.cwinvoice.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.SlidingTabStrip;

/**
 * A row of tab titles over a {@link ViewPager}, one TextView per page, drawn by
 * {@link SlidingTabStrip}. The indicator follows the pager while it scrolls, and tapping a title
 * selects its page. Titles come from the adapter's getPageTitle, so the adapter must be set on the
 * pager before setViewPager.
 */
public class SlidingTabLayout extends HorizontalScrollView
{

	/**
	 * Gives the indicator and divider colour for a tab position.
	 */
	public interface TabColorizer
	{

		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	private static final int TITLE_OFFSET_DIPS = 24;
	private static final int TAB_VIEW_PADDING_DIPS = 16;
	private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

	public final int titleOffset;

	public ViewPager viewPager;
	/**
	 * The caller's listener; the pager's own listener is the internal one, which passes every
	 * event on to this.
	 */
	public ViewPager.OnPageChangeListener viewPagerPageChangeListener;

	public final SlidingTabStrip tabStrip;

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setHorizontalScrollBarEnabled(false);
		// The strip fills this view, so evenly weighted tabs span its whole width.
		setFillViewport(true);

		// Held in pixels: 24 dips times density, e.g. 48 px at density 2, the gap scrollToTab
		// leaves to the left of a tab.
		titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

		// Created here, so the colour setters may be called before setViewPager.
		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setSelectedIndicatorColors(int... colors)
	{
		tabStrip.setSelectedIndicatorColors(colors);
	}

	public void setDividerColors(int... colors)
	{
		tabStrip.setDividerColors(colors);
	}

	/**
	 * May be called before or after setViewPager.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		viewPagerPageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager)
	{
		// Cleared first, so a second call does not append a second set of titles after the first.
		tabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager != null)
		{
			// This replaces any listener already on the pager, so callers register through
			// setOnPageChangeListener, where the internal listener forwards to them.
			viewPager.setOnPageChangeListener(new InternalViewPagerListener());
			populateTabStrip();
		}
	}

	/**
	 * Each title is a TextView, since SlidingTabStrip recolours its children as TextViews.
	 */
	public final TextView createDefaultTabView(Context context)
	{
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
		textView.setTypeface(Typeface.DEFAULT_BOLD);

		TypedValue outValue = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		textView.setBackgroundResource(outValue.resourceId);
		textView.setAllCaps(true);

		// 16 dips on each side, e.g. 32 px at density 2.
		int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);

		return textView;
	}

	public final void populateTabStrip()
	{
		// Needs a pager whose adapter is already set; with a null adapter the getCount call below
		// throws.
		final PagerAdapter adapter = viewPager.getAdapter();
		final View.OnClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++)
		{
			TextView tabView = createDefaultTabView(getContext());
			// Equal weights share the width between the tabs.
			tabView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
			tabView.setText(adapter.getPageTitle(i));
			tabView.setOnClickListener(tabClickListener);

			tabStrip.addView(tabView);
		}
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (viewPager != null)
		{
			// Once attached, brings the current page's title into view with no partial offset.
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Scrolls so the tab sits titleOffset pixels from the left edge, except for the first tab,
	 * which stays at the start.
	 */
	public final void scrollToTab(int tabIndex, int positionOffset)
	{
		final int tabStripChildCount = tabStrip.getChildCount();
		// Out-of-range indices are ignored, which also covers callbacks that arrive before the
		// strip has children.
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount)
		{
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null)
		{
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			// Only the first tab at rest keeps scroll 0; every other position lands titleOffset px
			// in. E.g. a tab at left 400 with titleOffset 48 scrolls to 352.
			if (tabIndex > 0 || positionOffset > 0)
			{
				targetScrollX -= titleOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	public class InternalViewPagerListener implements ViewPager.OnPageChangeListener
	{
		public int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			int tabStripChildCount = tabStrip.getChildCount();
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount))
			{
				return;
			}

			// The strip gets the fractional position before this view scrolls, so the indicator
			// and the row move together.
			tabStrip.setScrollPosition(position, positionOffset);

			View selectedTitle = tabStrip.getChildAt(position);
			// Turns the page fraction into pixels of the current title: 0.5 over a 200 px title
			// adds 100, so the row glides between titles.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);

			if (viewPagerPageChangeListener != null)
			{
				viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			// Remembered for onPageSelected, which moves the indicator itself only when no scroll
			// is under way.
			scrollState = state;

			if (viewPagerPageChangeListener != null)
			{
				viewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		/**
		 * A selection without scrolling (setCurrentItem with no animation) moves the indicator
		 * here; otherwise onPageScrolled has already moved it.
		 */
		@Override
		public void onPageSelected(int position)
		{
			if (scrollState == ViewPager.SCROLL_STATE_IDLE)
			{
				tabStrip.setScrollPosition(position, 0f);
				scrollToTab(position, 0);
			}

			if (viewPagerPageChangeListener != null)
			{
				viewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}

	public class TabClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The index is found by identity among the strip's children; a view that is not in the
			// strip changes nothing.
			for (int i = 0; i < tabStrip.getChildCount(); i++)
			{
				if (v == tabStrip.getChildAt(i))
				{
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}

}
