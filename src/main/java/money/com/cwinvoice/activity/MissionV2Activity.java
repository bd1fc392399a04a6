/*
 * Hosts two fragment tabs in a ViewPager driven by a sliding tab strip, opening on the tab picked
 * by the entrance item in the launching intent. onCreate applies the stored theme, inflates the
 * layout, binds views, reads the entrance item, builds the pager and attaches listeners, in that
 * order. parseEntranceItem must run before setupViewPager, because the starting page is chosen by
 * switching on the entranceType it sets. When a page is selected, its fragment's markVisible is
 * called, and the back control closes the screen with RESULT_CANCELED.
 */
package money.com.cwinvoice.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.ui.base.BaseFragment;
import analysis.ui.LimitationMissionFragment;
import analysis.ui.AchievementFragment;
import app.feature.ThemeManager;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.adapter.MissionEntranceAdapter;
import money.com.cwinvoice.bean.MissionEntranceItem;
import money.com.cwinvoice.view.SlidingTabLayout;

public class MissionV2Activity extends AppCompatActivity {

    public static final String TAG = MissionV2Activity.class.getSimpleName();

    public ConstraintLayout backgroundLayout;
    public ConstraintLayout toolbarLayout;
    public ImageView toolbarWallpaper;
    public ConstraintLayout backLayout;
    public ImageView backIcon;
    public TextView  backText;
    public TextView  titleText;

    public ViewPager        viewPager;
    public SlidingTabLayout tabLayout;

    public List<String>       tabTitles;
    public List<BaseFragment> tabFragments;
    public FragmentManager     fragmentManager;

    /**
     * Set by parseEntranceItem; when no entrance item is passed it defaults to LIMITATION_MISSION,
     * which opens the first tab.
     */
    public MissionEntranceAdapter.ENTRANCE_TYPE entranceType;
    public String            entrancePath;

    public MissionV2Activity() {}

    /**
     * Sets RESULT_CANCELED explicitly so the caller receives a cancelled result before the screen
     * closes.
     */
    private void onBackClicked(View view){
        setResult(RESULT_CANCELED);
        finish();
    }

    public final void parseEntranceItem(){
        // Reads a Serializable MissionEntranceItem from the "item" extra; when the extra is
        // missing, the first tab is used and no screen-view event is logged.
        MissionEntranceItem item = (MissionEntranceItem) getIntent().getSerializableExtra("item");

        if (item == null) {
            this.entranceType = MissionEntranceAdapter.ENTRANCE_TYPE.LIMITATION_MISSION;
            this.entrancePath = "限時任務";
        } else {
            entranceType = item.getType();
            entrancePath = item.getPath();

            // Screen views are logged only when an item was supplied and its type is one of these
            // two.
            if (this.entranceType == MissionEntranceAdapter.ENTRANCE_TYPE.LIMITATION_MISSION) {
                Analytics.logScreenView(this, "限時任務頁");
            } else if (this.entranceType == MissionEntranceAdapter.ENTRANCE_TYPE.ACHIEVEMENT_LIST) {
                Analytics.logScreenView(this, "成就列表頁");
            }
        }
    }

    /**
     * Serves fragments from the prebuilt list instead of creating them in getItem, so the fragment
     * at each position is the same object that onPageSelected calls markVisible on. The page count
     * follows the fragment list, not the titles.
     */
    public class MissionPagerAdapter extends FragmentStatePagerAdapter {

        public List<BaseFragment> fragments;
        public List<String> titles;

        public MissionPagerAdapter(FragmentManager fm, List<BaseFragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override public int getCount() {
            return this.fragments.size();
        }
        @Override public CharSequence getPageTitle(int position) {
            // A position past the end of the titles list falls back to the first title; for
            // example, three fragments with two titles gives page 2 the title of page 0.
            return  position < titles.size() ? titles.get(position) : titles.get(0);
        }
        /**
         * Returning null means this adapter saves no fragment state for the pager.
         */
        @Override public Parcelable saveState() {
            return null;
        }

        @Override public Fragment getItem(int position) {
            return this.fragments.get(position);
        }
    }

    public final void setupViewPager(){
        // A limit of 2 covers every other page when there are two tabs, so both fragments stay
        // attached while either one is shown.
        viewPager.setOffscreenPageLimit(2);

        tabTitles   = new ArrayList<>();
        tabFragments = new ArrayList<>();
        fragmentManager = getSupportFragmentManager();

        tabTitles.add("限時任務");
        tabTitles.add("任務賺點");

        tabFragments.add(new LimitationMissionFragment());
        tabFragments.add(new AchievementFragment());

        MissionPagerAdapter pagerAdapter = new MissionPagerAdapter(fragmentManager, tabFragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.colorPrimaryPink));
        // Dividers are drawn with alpha 0, so no lines appear between the tabs.
        tabLayout.setDividerColors(Color.argb(0, 0, 0, 0));
        tabLayout.setViewPager(viewPager);

        // The first type scrolls smoothly to page 0, and the achievement type jumps to page 1
        // without animation. Any other type leaves the pager on its default page.
        switch (this.entranceType){
            case LIMITATION_MISSION:
                viewPager.setCurrentItem(0, true);
                break;
            case ACHIEVEMENT_LIST:
                viewPager.setCurrentItem(1, false);
                break;
        }
    }

    public final void bindListeners() {

        backLayout.setOnClickListener(view -> onBackClicked(view) );

        // The listener is attached to the tab strip rather than the pager. Page indexes follow the
        // order of tabFragments, so page 1 notifies the second fragment.
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageScrollStateChanged(int i) {

            }
            @Override
            public void onPageSelected(int position) {

                tabFragments.get(position).markVisible();
            }
        });
    }

    public final void bindViews() {
        this.backgroundLayout = findViewById(R.id.cl_bg);
        this.toolbarLayout    = findViewById(R.id.cl_toolbar);
        this.toolbarWallpaper = findViewById(R.id.iv_toolbar_wallpaper);
        this.backLayout       = findViewById(R.id.cl_back);
        this.backIcon         = findViewById(R.id.iv_back);
        this.backText         = findViewById(R.id.tv_back);
        this.titleText        = findViewById(R.id.tv_toolbar_title);
        this.viewPager        = findViewById(R.id.view_pager);
        this.tabLayout        = findViewById(R.id.sliding_tab);

        this.toolbarLayout.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
    }

    /**
     * Reads the stored theme index, defaulting to 1. A value outside 0 to 3 is reset to 1 and
     * written back; for example, a stored 5 becomes 1. ThemeManager.setTheme is called before its
     * style resource is applied to this activity's theme.
     */
    public final void applyTheme(){
        int defaultIndex = AppHelper.getIntPref(this, "default_theme_index", 1);
        if(defaultIndex > 3 || defaultIndex < 0)
        {
            defaultIndex = 1;
            AppHelper.putIntPref(this, "default_theme_index", defaultIndex);
        }
        ThemeManager.setTheme(this, defaultIndex);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme must be applied before setContentView so the layout inflates with its
        // attributes.
        applyTheme();
        setContentView(R.layout.activity_missionv2);
        bindViews();
        parseEntranceItem();
        setupViewPager();
        bindListeners();
    }
}
