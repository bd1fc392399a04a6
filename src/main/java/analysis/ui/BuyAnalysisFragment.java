/*
 * Hosts three analysis pages (category, location and time) in one container and switches between
 * them with three tab buttons. onCreateView binds the tab views, builds the pages, highlights the
 * first tab and shows its page, then wires the clicks. selectedTab is the state every step shares,
 * and it also indexes pages, so list positions 0, 1 and 2 must match the tab numbering. A period
 * change is stored for pages built later and forwarded to each child page that already exists.
 */
package analysis.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.ui.base.BaseFragment;
import app.prefs.Analytics;
import app.ui.listener.OnPeriodChangedListener;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.R;

public class BuyAnalysisFragment extends BaseFragment implements OnPeriodChangedListener {
    public RelativeLayout categoryTab;
    public RelativeLayout locationTab;
    public RelativeLayout timeTab;
    public TextView categoryLabel;
    public TextView locationLabel;
    public TextView timeLabel;
    /**
     * Period handed to new pages in createPages; only onPeriodChanged sets it, so pages built
     * before any period change receive the int default 0 for both.
     */
    public int year;
    public int month;
    /**
     * Child pages in tab order: index 0 category, 1 location, 2 time; built by createPages and
     * read by showPage and markVisible through selectedTab.
     */
    public List<BaseFragment> pages;
    /**
     * Index of the active tab, 0 to 2, in the same order as pages.
     */
    public int selectedTab;
    /**
     * Same objects as in pages, held as listeners so onPeriodChanged can forward without casting;
     * null until createPages runs.
     */
    public OnPeriodChangedListener timeFragment;
    public OnPeriodChangedListener categoryFragment;
    public OnPeriodChangedListener locationFragment;

    /**
     * Puts the tabs in their first state: all plain, the category tab marked, and page 0 shown;
     * bindViews and createPages must have run first, as onCreateView ensures.
     */
    public final void setupTabs() {
        resetTabColors();
        highlightTab(categoryTab, categoryLabel);
        showPage();
    }

    /**
     * Builds fresh pages for the stored year and month and resets the selection to the first tab;
     * each call replaces the previous pages and listener references.
     */
    public final void createPages() {
        selectedTab = 0;
        CategoryAnalysisFragment categoryPage = new CategoryAnalysisFragment(year, month);
        LocationAnalysisFragment locationPage = new LocationAnalysisFragment(year, month);
        TimeAnalysisFragment timePage = new TimeAnalysisFragment(year, month);

        timeFragment = timePage;
        locationFragment = locationPage;
        categoryFragment = categoryPage;

        pages = new ArrayList<>();
        pages.add(categoryPage);
        pages.add(locationPage);
        pages.add(timePage);
    }

    /**
     * Each click stores its tab index, then redraws the highlighting before swapping in the page,
     * so the marked tab and the shown page stay in step.
     */
    public final void bindTabClicks() {
        categoryTab.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyAnalysisFragment.this.selectedTab = 0;
                BuyAnalysisFragment.this.highlightSelectedTab();
                BuyAnalysisFragment.this.showPage();
            }
        });

        locationTab.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyAnalysisFragment.this.selectedTab = 1;
                BuyAnalysisFragment.this.highlightSelectedTab();
                BuyAnalysisFragment.this.showPage();
            }
        });

        timeTab.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyAnalysisFragment.this.selectedTab = 2;
                BuyAnalysisFragment.this.highlightSelectedTab();
                BuyAnalysisFragment.this.showPage();
            }
        });
    }

    public final void bindViews(View view) {
        categoryLabel = (TextView) view.findViewById(R.id.tv_category);
        locationLabel = (TextView) view.findViewById(R.id.tv_location);
        timeLabel = (TextView) view.findViewById(R.id.tv_time);

        categoryTab = (RelativeLayout) view.findViewById(R.id.rl_category);
        locationTab = (RelativeLayout) view.findViewById(R.id.rl_location);
        timeTab = (RelativeLayout) view.findViewById(R.id.rl_time);
    }

    /**
     * Sets the unselected background and text colour on all three tabs; callers run this before
     * highlighting so that only one tab ends up marked.
     */
    public final void resetTabColors() {
        //unselected state
        categoryTab.setBackgroundResource(R.drawable.rounded_border_button_analytics_unselected);
        locationTab.setBackgroundResource(R.drawable.rounded_border_button_analytics_unselected);
        timeTab.setBackgroundResource(R.drawable.rounded_border_button_analytics_unselected);
        categoryLabel.setTextColor(getResources().getColor(R.color.colorChicBlue));
        locationLabel.setTextColor(getResources().getColor(R.color.colorChicBlue));
        timeLabel.setTextColor(getResources().getColor(R.color.colorChicBlue));
    }

    /**
     * Marks one tab with the filled background and white text; it leaves the other tabs as they
     * are.
     */
    public final void highlightTab(RelativeLayout relativeLayout, TextView textView) {
        //toggle buttons
        relativeLayout.setBackgroundResource(R.drawable.rounded_border_button_analytics);
        textView.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Replaces the contents of analysis_container with the page at selectedTab and pushes the swap
     * onto the back stack; commitAllowingStateLoss lets the commit run even after the host state
     * is saved, in which case the change can be lost on restore.
     */
    public final void showPage() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.analysis_container, BuyAnalysisFragment.this.pages.get(selectedTab));
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Maps selectedTab to its tab and label; for any value outside 0 to 2 it returns after the
     * reset, leaving no tab highlighted.
     */
    public final void highlightSelectedTab() {
        resetTabColors();

        RelativeLayout selectedTabLayout = null;
        TextView selectedTabTextView = null;

        switch (selectedTab) {
            case 2:
                selectedTabLayout = timeTab;
                selectedTabTextView = timeLabel;
                break;
            case 1:
                selectedTabLayout = locationTab;
                selectedTabTextView = locationLabel;
                break;
            case 0:
                selectedTabLayout = categoryTab;
                selectedTabTextView = categoryLabel;
                break;
            default:
                return;
        }

        highlightTab(selectedTabLayout, selectedTabTextView);
    }

    @Override
    public void initViews() {

    }

    /**
     * Stores the period for pages built later and forwards it to each existing page; the null
     * checks cover calls that arrive before createPages.
     */
    @Override
    public void onPeriodChanged(int y, int m) {
        year = y;
        month = m;

        if (timeFragment != null) {
            timeFragment.onPeriodChanged(y, m);
        }
        if (locationFragment != null) {
            locationFragment.onPeriodChanged(y, m);
        }
        if (categoryFragment != null) {
            categoryFragment.onPeriodChanged(y, m);
        }
    }

    /**
     * Logs the screen view, then passes visibility on to the page currently shown, chosen by
     * selectedTab.
     */
    @Override
    public void markVisible() {
        super.markVisible();
        Analytics.logScreenView(hostActivity, "消費分析頁面");
        pages.get(selectedTab).markVisible();
    }

    /**
     * Order matters here: bindViews fills the view fields and createPages fills pages before
     * setupTabs reads both, and click listeners are added last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_analysis, container, false);
        bindViews(view);
        createPages();
        setupTabs();
        bindTabClicks();

        return view;
    }
}
