/*
 * Hosts a two-page pager (invoice list and purchase analysis) under a toolbar that picks a
 * two-month invoice period, and offers a cloud-prize recheck dialog for that period. The period
 * lives in year, month and period. Every change goes through refreshPeriod, which relabels the
 * toolbar, pushes the period to both child pages and recomputes cloudPrizeState. showRecheckDialog
 * turns that state into dialog text and a confirm code, and handlePrizeDialogResult acts on the
 * code returned. onCreateView must run bindViews before setListeners, because the listeners attach
 * to the views bound there.
 */
package money.com.cwinvoice.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ui.base.BaseFragment;
import app.ui.listener.OnPeriodChangedListener;
import analysis.ui.BuyAnalysisFragment;
import app.feature.ThemeManager;
import app.feature.DialogUtils;
import app.prefs.AppUtil;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.SearchActivity;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.helper.CloudPrizeHelper;
import money.com.cwinvoice.view.SlidingTabLayout;

public class MyInvoiceFragment extends BaseFragment {
    public static final String TAG = MyInvoiceFragment.class.getSimpleName();
    /**
     * Set by refreshPrizeState: INV_0 when the period has no items, otherwise EXPIRED, YET or
     * PRIZED from AppUtil.checkPeriodStatus returning -1, 0 or 1.
     */
    public enum CloudPrizeState {
        INV_0,
        EXPIRED,
        YET,
        PRIZED
    }

    /**
     * Both pages get every period change through onPeriodChanged; the constructor casts them to
     * BaseFragment, so each must also extend it.
     */
    public OnPeriodChangedListener invoiceListFragment;
    public OnPeriodChangedListener statisticsFragment;
    /**
     * Index 0 is the invoice list and 1 the analysis page; markVisible, onActivityResult and the
     * page titles all rely on this order.
     */
    public List<BaseFragment> fragments;

    /**
     * Built from year plus a two-digit month, e.g. year 112, month 4 gives "11204"; it stays null
     * until the first refreshPeriod.
     */
    public String period;
    /**
     * Gregorian year minus 1911 (see initCurrentPeriod); month is always the even closing month of
     * the pair, 2 to 12.
     */
    public int year;
    public int month;

    public ImageView leftArrow;
    public ImageView rightArrow;
    public ImageView searchIcon;
    public TextView periodText;

    public ConstraintLayout recheckLayout;
    public ImageView recheckIcon;
    public TextView recheckText;

    public RelativeLayout toolbar;
    public ViewPager viewPager;
    public SlidingTabLayout tabLayout;

    /**
     * Keeps its previous value when checkPeriodStatus returns something other than -1, 0 or 1.
     */
    public CloudPrizeState cloudPrizeState = CloudPrizeState.INV_0;

    /**
     * Child pages are created once here, so the pager, the period listeners and markVisible all
     * share the same instances.
     */
    public MyInvoiceFragment() {
        this.fragments = new ArrayList<>();
        invoiceListFragment = new InvoiceListFragment();
        statisticsFragment = new BuyAnalysisFragment();
        fragments.add((BaseFragment) invoiceListFragment);
        fragments.add((BaseFragment) statisticsFragment);

    }

    private void onRecheckClick(View view) {
        if (AppHelper.isFiveSecDebounced()) return;
        showRecheckDialog(getContext());
    }

    private void onPrevPeriodClick(View view) {
        // Trace: from year 106, month 10 the test passes and the period moves to 106/08; there
        // both tests fail, so going back stops at months 7-8 of year 106.
        if (year > 106 || month > 9) {
            movePrevPeriod();
            refreshPeriod();
        }
    }

    /**
     * Forward moves have no upper limit.
     */
    private void onNextPeriodClick(View view) {
        moveNextPeriod();
        refreshPeriod();
    }

    private void onResetPeriodClick(View view) {
        initCurrentPeriod();
        refreshPeriod();
    }

    private void onSearchClick(View view) {
        // The search screen receives the shown year and month as extras.
        Analytics.logEvent(hostActivity, "搜尋發票");
        Intent intent = new Intent(hostActivity, SearchActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        startActivity(intent);
    }

    @Override
    public void initViews() {
        toolbar.setBackgroundColor(ContextCompat.getColor(hostActivity, ThemeManager.themePrimaryRes));
    }

    @Override
    public void markVisible() {
        super.markVisible();
        Analytics.logScreenView(hostActivity, "我的發票頁面");
        // markVisible can run before onCreateView has bound the pager; once bound, only the page
        // currently shown is told it is visible.
        if (viewPager == null) return;
        if (viewPager.getCurrentItem() == 0) fragments.get(0).markVisible();
        else fragments.get(1).markVisible();
    }

    public final void showRecheckDialog(Context context) {
        // State is recomputed first, so the dialog reflects the items stored now, not those from
        // the last period change.
        refreshPrizeState();
        String targetPeriod = (month < 10) ? "0" + month : String.valueOf(month);
        // The start month is month - 1, padded the same way, e.g. month 10 gives "09" and the
        // title "112年 09-10月".
        String startPeriod = ( ( month - 1 ) < 10 ) ? "0" + ( month - 1 ) : String.valueOf(month - 1);
        CloudPrizeHelper helper = CloudPrizeHelper.getInstance();
        String title = year + "年 " + startPeriod + "-" + targetPeriod + "月";
        int prizedCreateColor = R.color.ios_system_red;
        int createColor = R.color.ios_system_blue;
        String create = "確認";
        // Handed back on confirm to handlePrizeDialogResult
        int confirmCode = 1;
        String msg, cancel;
        int cancelColor;
        switch (cloudPrizeState) {
            case INV_0:
                msg = "本期發票數量為 0";
                cancel = "";
                cancelColor = R.color.ios_system_red;
                confirmCode = 0;
                break;
            case EXPIRED:
                msg = "已過領獎期限";
                cancel = "";
                cancelColor = R.color.ios_system_red;
                confirmCode = 0;
                break;
            case YET:
                msg = "雲端獎尚未開獎";
                cancel = "";
                cancelColor = R.color.ios_system_red;
                confirmCode = 0;
                break;
            case PRIZED:
                // Chooses between rechecking (code 2, red button) and downloading the numbers
                // first (code 1, blue button).
                if (helper.hasAllPrizes(context, period)) {
                    msg = "本期 雲端專屬獎 獎號已下載完成，\n是否進行補開獎？";
                    create = "開始對獎";
                    confirmCode = 2;
                } else {
                    msg = "本期 雲端專屬獎 獎號已開獎，\n是否下載獎號？";
                    create = "下載獎號";
                    prizedCreateColor = R.color.ios_system_blue;
                }
                createColor = prizedCreateColor;
                cancelColor = R.color.ios_system_gray;
                cancel = "先不要";
                break;
            default:
                msg = "";
                cancel = "";
                create = "";
                cancelColor = R.color.ios_system_red;
                confirmCode = 0;
                break;
        }
        // The confirm code travels with the dialog and comes back through the callback, where
        // handlePrizeDialogResult acts only on 1 or 2.
        DialogUtils.showIos3OptionDialog(context, title, msg, create, cancel, "", createColor, cancelColor,
                R.color.ios_system_gray, confirmCode, 0, 0,
                code -> handlePrizeDialogResult(helper, context, title, code));
    }

    private void showPrizeToast(Context context, String period, boolean isPrized, String msg) {
        try {
            // The toast is posted to the UI thread because the fetch callback may run on another
            // thread; if the fragment is detached, getActivity() is null and the exception is
            // caught and logged below.
            if (isPrized) getActivity().runOnUiThread(() -> Toast.makeText(context, "雲端專屬獎: " + period + "發票中獎號碼下載完成，請點擊進行 補開獎。", Toast.LENGTH_SHORT).show());
            else getActivity().runOnUiThread(() -> Toast.makeText(context, "雲端專屬獎：" + period +" 獎號未釋出，請稍後再試 ", Toast.LENGTH_SHORT).show());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    private void fetchPrizeNumbers(MainActivity parentActivity) {
        // Called on a background thread from handlePrizeDialogResult, with the period current at
        // the time it runs.
        parentActivity.checkPrizeForPeriod(period);
    }

    private void handlePrizeDialogResult(CloudPrizeHelper helper, Context context, String title, int confirmCode) {
        switch (confirmCode) {
            case 1:
                // The dialog title, not the raw period, is passed on, so the toast reads like
                // "112年 03-04月".
                helper.fetchCloudPrizes(context, period, (isPrized, msg) -> {
                    showPrizeToast(context, title, isPrized, msg);
                });
                break;
            case 2:
                // Assumes the host is MainActivity; a null or finishing host skips the recheck.
                MainActivity parentActivity = (MainActivity) this.hostActivity;
                if (parentActivity == null) return;
                if (parentActivity.isFinishing()) {
                    return;
                }
                new Thread(() -> fetchPrizeNumbers(parentActivity)).start( );
                break;
        }
    }

    public void refreshPrizeState() {
        if (period == null) return;

        // An empty or null item list means INV_0 whatever the date, so the status check below runs
        // only when the period has items.
        List<Item> items = ( (MyApplication) FacebookSdk.getApplicationContext()).getClient().findUnassignedByPeriod(period);
        if (items == null || items.size() == 0) {
            cloudPrizeState = CloudPrizeState.INV_0;
            return;
        }

        int duration = AppUtil.checkPeriodStatus(period);
        switch (duration) {
            case -1:
                cloudPrizeState = CloudPrizeState.EXPIRED;
                break;
            case 0:
                cloudPrizeState = CloudPrizeState.YET;
                break;
            case 1:
                cloudPrizeState = CloudPrizeState.PRIZED;
                break;
            // Unexpected values are only logged, leaving cloudPrizeState as it was.
            default: {
                FirebaseCrashlytics.getInstance().log("CommonUtil.getInvPeriodState(" + period +") = duration:"+ duration);
            }
            return;
        }
    }

    public void refreshPeriod() {
        periodText.setText(formatPeriod(year, month));
        String targetPeriod = (month < 10) ? "0" + month : String.valueOf(month);
        // Set before refreshPrizeState runs, since that method reads period.
        period = year + targetPeriod;
        invoiceListFragment.onPeriodChanged(year, month);
        statisticsFragment.onPeriodChanged(year, month);
        refreshPrizeState();
    }

    public void onPeriodUpdated() {

    }

    public final void initCurrentPeriod() {
        Calendar cal = Calendar.getInstance();
        month = cal.get(Calendar.MONTH) + 1;
        // Odd months are rounded up to close the pair, e.g. July (6 + 1 = 7) becomes 8, giving the
        // July-August period.
        if (month % 2 == 1) {
            month += 1;
        }

        // 2023 becomes 112.
        year = cal.get(Calendar.YEAR) - 1911;
    }

    public final void movePrevPeriod(){
        // February wraps to December of the previous year.
        if (month != 2) {
            month -= 2;
        } else {
            year--;
            month = 12;
        }
    }

    public final void moveNextPeriod(){
        // December wraps to February of the next year.
        if (month != 12) {
            month += 2;
        } else {
            year++;
            month = 2;
        }
    }

    public final String formatPeriod(int year, int month) {
        // Months are not padded here, e.g. 112, 4 gives "112 年3-4月".
        return year + " 年" + ( month - 1) + "-" + month + "月";
    }

    public final void bindViews(View rootView) {
        leftArrow = rootView.findViewById(R.id.iv_left_arrow);
        rightArrow = rootView.findViewById(R.id.iv_right_arrow);
        searchIcon = rootView.findViewById(R.id.iv_search);
        periodText = rootView.findViewById(R.id.tv_my_invoice_period);
        recheckLayout = rootView.findViewById(R.id.cl_cloud_prize_recheck);
        recheckIcon = rootView.findViewById(R.id.iv_cloud_prize_recheck);
        recheckText = rootView.findViewById(R.id.tv_cloud_prize_recheck);
        toolbar = rootView.findViewById(R.id.toolbar);
        viewPager = (ViewPager)rootView.findViewById(R.id.viewpager2);
        tabLayout = (SlidingTabLayout)rootView.findViewById(R.id.sliding_tabs2);
        // Applies the theme colour to the toolbar, which was bound just above.
        initViews();

        // The child fragment manager is used because the pages are nested in this fragment.
        viewPager.setAdapter(new InvoicePagerAdapter(getChildFragmentManager(), fragments));
        tabLayout.setSelectedIndicatorColors(ThemeManager.getPrimaryColor(hostActivity));
        // Fully transparent, so no dividers are drawn between tabs.
        tabLayout.setDividerColors(Color.argb(0, 0, 0, 0));
        tabLayout.setViewPager(viewPager);

        // Sets the current period and pushes it to both pages as soon as the views exist.
        initCurrentPeriod();
        refreshPeriod();
    }

    public final void setListeners(){
        recheckLayout.setOnClickListener(view -> onRecheckClick(view));
        leftArrow.setOnClickListener(view -> onPrevPeriodClick(view));
        rightArrow.setOnClickListener(view -> onNextPeriodClick(view));
        periodText.setOnClickListener(view -> onResetPeriodClick(view));
        searchIcon.setOnClickListener(view -> onSearchClick(view));
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Swiping or tapping a tab marks the newly selected page visible.
                MyInvoiceFragment.this.fragments.get(i).markVisible();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_invoice, container, false);
        bindViews(rootView);
        setListeners();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 333 with RESULT_OK is forwarded, and only to the invoice list page.
        if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
            fragments.get(0).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Holds the outer fragments list by reference, so page count and order follow it.
     */
    public class InvoicePagerAdapter extends FragmentStatePagerAdapter {
        public List<BaseFragment> fragments;

        public InvoicePagerAdapter(FragmentManager fm, List<BaseFragment> fgs) {
            super(fm);
            this.fragments = fgs;
        }

        // Fragment shown on the given page
        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        // No adapter state is saved
        @Override
        public Parcelable saveState() {
            return null;
        }

        // Page title
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return "發票列表";
                case 1: return "消費分析";
                // Fallback title for any page past the two known ones.
                default: return "Item " + position;
            }
        }

        // Page count
        @Override
        public int getCount() { return fragments.size(); }
    }
}
