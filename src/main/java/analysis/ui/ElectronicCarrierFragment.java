/*
 * Hosts a two-page ViewPager with sliding tabs, a theme-coloured toolbar and a "more" button that
 * shows an EInvoiceQuestionFragment. The constructor builds the page list. onCreateView finds the
 * views, gives that same list to CarrierPagerAdapter, and only then calls initViews and
 * bindListeners, because both use the view fields it has just set. Visibility is passed down to
 * pages: markVisible and each page selection mark only the current page visible, and markHidden
 * also restores screen brightness through ScreenTracker.
 */
package analysis.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.feature.ThemeManager;
import app.prefs.AppHelper;
import app.prefs.ScreenTracker;
import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.fragment.BarcodeFragment;
import money.com.cwinvoice.view.SlidingTabLayout;

public class ElectronicCarrierFragment extends BaseFragment {
    public static final String TAG = ElectronicCarrierFragment.class.getSimpleName();
    public SlidingTabLayout tabLayout;
    public RelativeLayout toolbar;
    public ViewPager viewPager;
    public ImageView wallpaperView;
    public ImageView moreButton;
    public int[] tabIndicatorColors = new int[]{0xff456790, 0xffedd757, 0xffedd757};
    /**
     * List order is page order: index 0 and 1 must line up with the titles returned by getPageTitle(int), and
     * the adapter holds this same list instance.
     */
    public List<BaseFragment> fragments = new ArrayList<>();


    /**
     * The host must be a MainActivity, because the cast throws otherwise; the dialog is shown
     * under the fixed tag "123".
     */
    private void onMoreClick(View v) {
        EInvoiceQuestionFragment einvoiceQuestion = new EInvoiceQuestionFragment();
        einvoiceQuestion.show(((MainActivity) hostActivity).getSupportFragmentManager(), "123");
    }

    public ElectronicCarrierFragment() {
        // The fragment starts visible only when the stored default page index is exactly 3. With
        // no stored value the default of 0 applies, so visible is false.
        int defaultIndex = AppHelper.getIntPref(hostActivity, "default_page_index", 0);
        this.visible = (defaultIndex == 3);
        fragments.add(new BarcodeFragment());
        fragments.add(new MemberCardFragment(this));
    }


    @Override
    public void initViews() {
        // The toolbar colour comes from the theme's primary colour resource, so it follows
        // whatever ThemeManager currently holds.
        toolbar.setBackgroundColor(ContextCompat.getColor(hostActivity, ThemeManager.themePrimaryRes));
        this.wallpaperView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void markVisible() {
        if (fragments != null && viewPager != null) {

            // viewPager is set only in onCreateView, so before the view exists this does nothing. Only the
            // page currently shown is marked visible.
            fragments.get(viewPager.getCurrentItem()).markVisible();
        }


    }

    @Override
    public void markHidden() {
        super.markHidden();

        // Runs after the base class hides the fragment, so leaving this screen always puts the
        // screen brightness back.
        ScreenTracker.restoreBrightness(hostActivity);
    }


    public final void bindListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the newly selected page is marked visible. The page being left is not
                // marked hidden here.
                fragments.get(position).markVisible();
            }
        });

        moreButton.setOnClickListener(this::onMoreClick);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_electronical_carrier, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        wallpaperView = view.findViewById(R.id.iv_toolbar_wallpaper);
        moreButton = view.findViewById(R.id.iv_more);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = view.findViewById(R.id.viewpager);

        // Give the TabLayout the ViewPager
        tabLayout = view.findViewById(R.id.sliding_tabs);
        // A colour with alpha 0 makes the dividers between tabs fully transparent.
        tabLayout.setDividerColors(Color.argb(0, 0, 0, 0));

        // Because this is the same list the constructor filled, pages 0 and 1 are the barcode page
        // and the member card page. A child fragment manager is used because the pages are nested
        // inside this fragment.
        viewPager.setAdapter(new CarrierPagerAdapter(getChildFragmentManager(), fragments));
        // The tabs are attached after the pager already has its adapter.
        tabLayout.setViewPager(viewPager);
        tabLayout.setSelectedIndicatorColors(ThemeManager.getPrimaryColor(hostActivity));
        // Both calls must come after the findViewById steps above, or they would act on null view
        // fields.
        initViews();
        bindListeners();

        return view;
    }


    public class CarrierPagerAdapter extends FragmentStatePagerAdapter {
        public List<BaseFragment> fragments;

        public CarrierPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Returning null means no page fragment state is saved for the pager, so nothing of it is
         * restored later.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            switch (position) {
                case 0:
                    return "手機條碼";
                case 1:
                    return "會員卡";
                default:
                    // Only two pages are added, so this fallback would only appear if more
                    // fragments were added to the list; it would show, for example, "Item 2".
                    return "Item " + position;
            }
        }


    }
}
