/*
 * Hosts the five-tab pager and runs start-up. onCreate applies the saved theme, reads the event
 * flags and the lock state, builds the tabs, fetches the server config, registers the achievement
 * receiver and syncs carrier invoices when a barcode is bound. After the first layout it shows the
 * lock, then the promo or offline prompt, then the rating prompt. Tabs call back through public
 * methods such as findTab, selectTab, syncUserData and checkPrizeForPeriod. The flags
 * blurScreenVisible and prizeDialogShowing gate the scan tab's camera, decodes and sounds.
 * onActivityResult routes returning screens to tabs, the share helper and the login dialog.
 */
package money.com.cwinvoice.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jp.wasabeef.blurry.Blurry;

import analysis.ui.CaptureFragment;
import analysis.ui.CarrierPickerDialogFragment;
import analysis.ui.ElectronicCarrierFragment;
import analysis.ui.SettingFragment;
import app.feature.AchievementQueue;
import app.feature.AdvertiseDialog;
import app.feature.AutoCheckDialog;
import app.feature.DialogUtils;
import app.feature.FacebookSharer;
import app.feature.InvoiceApi;
import app.feature.PrizeChecker;
import app.feature.ReferrerHelper;
import app.feature.RemoteConfigManager;
import app.feature.SellerCategoryCache;
import app.feature.SoundEffectPlayer;
import app.feature.ThemeManager;
import app.feature.UserSession;
import app.invoice.task.PrizeLookupTask;
import app.invoice.CarrierManager;
import app.invoice.InvoiceConfig;
import app.invoice.RssItem;
import app.prefs.Analytics;
import app.prefs.AppHelper;
import app.prefs.AppUtil;
import app.prefs.PreferenceHelper;
import app.receiver.MessageReceiver;
import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.fragment.BarcodeFragment;
import money.com.cwinvoice.fragment.MarketFragment;
import money.com.cwinvoice.fragment.MyInvoiceFragment;
import money.com.cwinvoice.helper.CloudPrizeHelper;
import money.com.cwinvoice.lib.invoice.EInvoiceHelper;
import money.com.cwinvoice.view.CustomLoginDialog;
import money.com.cwinvoice.view.CustomViewPager;

/**
 * Launcher screen: a pager of tabs (0 scan, 1 my invoices, 2 market, 3 carrier, 4 settings) and
 * the start-up prompts. The tabs reach it through casts of their host
 * activity.
 */
public class MainActivity extends AppCompatActivity implements CarrierPickerDialogFragment.CarrierPickerListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Read by CaptureFragment. Set in onCreate from the stored "inv_config".
     */
    public static boolean hasEventRight;
    /**
     * Like hasEventRight, true when the stored "event_left_url" is non-empty, and recomputed by
     * loadEventFlags.
     */
    public static boolean hasEventLeft;
    /**
     * True only when the stored "is_auto_redeem_ticket" is exactly "1"; a missing key reads as ""
     * and gives false.
     */
    public static boolean autoRedeemTicket;

    /**
     * The pager's swiping is switched through setPagingEnabled.
     */
    public CustomViewPager viewPager;
    /**
     * Page order. A tab is looked up by class, so a tab that is not added yet is simply not found.
     */
    public List<BaseFragment> tabs = new ArrayList<>();
    /**
     * Also tabs.get(0). Kept apart because the page listener compares tabs with it by identity and
     * several methods call it directly.
     */
    public CaptureFragment captureFragment;
    /**
     * Index of the shown tab. The page listener reads it as the previous page before overwriting
     * it.
     */
    public int currentPage;

    /**
     * Created in onCreate and released in onDestroy.
     */
    public SoundEffectPlayer soundPlayer;
    /**
     * Receives every activity result at the end of onActivityResult.
     */
    public FacebookSharer shareHelper;
    /**
     * Null until getLoginDialog first builds it, which is why onActivityResult checks it.
     */
    public CustomLoginDialog loginDialog;
    public MessageReceiver achievementReceiver;

    /**
     * True from start-up while the pattern lock is up, with the screen behind it blurred.
     */
    public boolean blurScreenVisible = false;
    /**
     * Set through setPrizeDialogShowing and cleared by onPrizeDialogDismissed; read by
     * isMaskVisible and isScanBlocked.
     */
    public boolean prizeDialogShowing = false;
    /**
     * Turned on and off with the phone barcode binding. It gates the news fetch on resume.
     */
    public boolean newsEnabled;
    /**
     * Period of the last prize check, for the share result.
     */
    public String checkPeriod = "";

    /**
     * Serves the existing tab instances from the shared list, so the list order is the page order
     * and getItem never creates a fragment.
     */
    public class MainPagerAdapter extends FragmentStatePagerAdapter {

        public List<BaseFragment> fragments;

        public MainPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override public int getCount() {
            return this.fragments.size();
        }

        /**
         * Returning null saves no page states with the pager; the pages always come from the list
         * held here.
         */
        @Override public Parcelable saveState() {
            return null;
        }

        @Override public Fragment getItem(int position) {
            return this.fragments.get(position);
        }
    }

    /**
     * Must run before setContentView in onCreate so the layout inflates with the style left in
     * ThemeManager.themeStyleRes.
     */
    public final void applyTheme() {
        // Same index check as MissionV2Activity: out of range is reset to 1 and saved back.
        int defaultIndex = AppHelper.getIntPref(this, "default_theme_index", 1);
        // Valid indices are 0 to 3; for example, a stored 4 or -1 becomes 1.
        if (defaultIndex > 3 || defaultIndex < 0) {
            defaultIndex = 1;
            AppHelper.putIntPref(this, "default_theme_index", defaultIndex);
        }
        ThemeManager.setTheme(this, defaultIndex);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
    }

    /**
     * Runs in onCreate and again after loadConfig saves a new config, so the static flags follow
     * the latest stored "inv_config" values.
     */
    public final void loadEventFlags() {
        hasEventRight = !PreferenceHelper.getStringPref(this, "inv_config", "event_right_url", "").isEmpty();
        hasEventLeft = !PreferenceHelper.getStringPref(this, "inv_config", "event_left_url", "").isEmpty();
        autoRedeemTicket = "1".equals(PreferenceHelper.getStringPref(this, "inv_config", "is_auto_redeem_ticket", ""));
    }

    /**
     * The order of the adds fixes the page indices: scan 0, my invoices 1, market 2, carrier 3,
     * settings 4.
     */
    public final void setupViewPager() {
        viewPager = findViewById(R.id.vp_main);

        captureFragment = new CaptureFragment();
        tabs.add(captureFragment);
        tabs.add(new MyInvoiceFragment());
        tabs.add(new MarketFragment());
        tabs.add(new ElectronicCarrierFragment());
        tabs.add(new SettingFragment());

        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), tabs));
        // Every tab stays alive while another is shown.
        viewPager.setOffscreenPageLimit(tabs.size());
        // The tabs read the same pref to know whether they start visible.
        viewPager.setCurrentItem(AppHelper.getIntPref(this, "default_page_index", 0), false);
        // Read back from the pager rather than the pref, since ViewPager clamps an index outside
        // the page range.
        currentPage = viewPager.getCurrentItem();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // currentPage still holds the page being left; it is updated only at the end.
                tabs.get(currentPage).markHidden();
                tabs.get(position).markVisible();
                // The scan tab's camera runs only while that tab is shown.
                if (tabs.get(currentPage) == captureFragment) {
                    // A delay of 0 stops the camera as soon as the scan tab is left.
                    captureFragment.scheduleStopCamera(0);
                }
                // Arriving at the scan tab restarts the camera after 400 ms, but not while the
                // lock covers the screen; onUnlocked starts it then.
                if (tabs.get(position) == captureFragment && !blurScreenVisible) {
                    captureFragment.scheduleCameraRestart(400);
                }
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The hosted tab of the given class, or null while that tab is not hosted.
     */
    public <T extends BaseFragment> T findTab(Class<T> tabClass) {
        // Linear scan in page order that returns the first match, so a subclass instance of
        // tabClass also matches.
        for (BaseFragment tab : tabs) {
            if (tabClass.isInstance(tab)) {
                return tabClass.cast(tab);
            }
        }
        return null;
    }

    /**
     * Takes a tab instance, not an index, and ignores null so a findTab miss does nothing.
     */
    public final void selectTab(BaseFragment tab) {
        if (tab != null) {
            viewPager.setCurrentItem(tabs.indexOf(tab));
        }
    }

    /**
     * Page 0 of the carrier tab is the phone barcode, page 1 the member cards.
     */
    public final void selectCarrierPage(int page) {
        ElectronicCarrierFragment carrierFragment = findTab(ElectronicCarrierFragment.class);
        selectTab(carrierFragment);
        // The inner pager can be null before the carrier tab has built its view; then only the
        // outer tab changes.
        if (carrierFragment != null && carrierFragment.viewPager != null) {
            carrierFragment.viewPager.setCurrentItem(page);
        }
    }

    public final BarcodeFragment findBarcodeFragment() {
        ElectronicCarrierFragment carrierFragment = findTab(ElectronicCarrierFragment.class);
        // Relies on page 0 of the carrier tab's list being the barcode page.
        return carrierFragment == null ? null : (BarcodeFragment) carrierFragment.fragments.get(0);
    }

    public SoundEffectPlayer getSoundPlayer() {
        return soundPlayer;
    }

    public FacebookSharer getShareHelper() {
        return shareHelper;
    }

    public boolean isBlurScreenVisible() {
        return blurScreenVisible;
    }

    /**
     * Decodes are dropped while the lock or a win dialog covers the scan tab.
     */
    public boolean isMaskVisible() {
        return blurScreenVisible || prizeDialogShowing;
    }

    /**
     * Scan sounds stay off while a win dialog is up.
     */
    public boolean isScanBlocked() {
        return prizeDialogShowing;
    }

    public void setPrizeDialogShowing(boolean showing) {
        prizeDialogShowing = showing;
    }

    public void onPrizeDialogDismissed() {
        setPrizeDialogShowing(false);
    }

    public void setPagingEnabled(boolean enabled) {
        viewPager.setPagingEnabled(enabled);
    }

    public void setNewsEnabled(boolean enabled) {
        newsEnabled = enabled;
    }

    /**
     * Opens a link from the promo dialog, the event list or a deep link in SpecialEventActivity,
     * whose client handles /invoice/close, item-runner links and reminders. A relative path is
     * taken on the app server.
     */
    public void handleDeepLink(String url, String title, String source) {
        // A null or empty link is dropped before anything is logged.
        if (url == null || url.isEmpty()) {
            return;
        }
        // The source tells where the link came from, for example "deeplink" from onCreate.
        Analytics.logReferral(this, source, url);
        Intent intent = new Intent(this, SpecialEventActivity.class);
        intent.putExtra("KEYS_URL", AppHelper.toAbsoluteUrl(url));
        intent.putExtra("KEYS_TITLE", title);
        startActivity(intent);
    }

    /**
     * Stores the server's points, diamonds and tickets and shows them on every hosted tab. Logged
     * out, the server refuses and the stored counters are shown. Every caller passes false for
     * showProgress.
     */
    public void syncUserData(boolean showProgress, boolean withEventPoints) {
        // Event points are requested separately from, and before, the user data call.
        if (withEventPoints) {
            loadEventPoints();
        }
        InvoiceApi.getUserData(this, (success, json) -> {
            if (success) {
                // A missing key reads as 0 through optInt, so an incomplete reply zeroes that
                // counter.
                AppHelper.putIntPref(this, "point", json.optInt("point"));
                AppHelper.putIntPref(this, "diamond", json.optInt("diamond"));
                AppHelper.putIntPref(this, "ticket", json.optInt("ticket"));
                // The avatars the member settings offer.
                AppHelper.putStringPref(this, "avaArray", json.optJSONArray("avaArray").toString());
            }
            // Runs after success and failure alike, so the tabs always redraw from the stored
            // values.
            refreshAllFragments();
        });
    }

    /**
     * The event points come from the server, and InvoiceApi has no call for them in this copy.
     */
    public void loadEventPoints() {
    }

    /**
     * Only the scan tab and, when hosted, the market tab redraw their counters here.
     */
    public void refreshAllFragments() {
        captureFragment.refreshCounters();
        MarketFragment marketFragment = findTab(MarketFragment.class);
        if (marketFragment != null) {
            marketFragment.updatePointsView();
        }
    }

    /**
     * One dialog per activity is built lazily and reused. Its success callback passes the trigger
     * it was shown with on to onLoggedIn.
     */
    public final CustomLoginDialog getLoginDialog() {
        if (loginDialog == null) {
            loginDialog = new CustomLoginDialog(this, trigger -> onLoggedIn(trigger));
        }
        return loginDialog;
    }

    public void showLoginDialog(CustomLoginDialog.TRIGGER trigger) {
        // Both show methods open the same dialog and differ only in the prompt and the trigger
        // passed along.
        getLoginDialog().show(trigger, "登入會員即可累積點數、兌換商品");
    }

    public void showPurchaseLoginDialog(CustomLoginDialog.TRIGGER trigger) {
        getLoginDialog().show(trigger, "兌換商品前請先登入會員");
    }

    private void onLoggedIn(CustomLoginDialog.TRIGGER trigger) {
        // Event points are fetched only when at least one event icon is configured.
        syncUserData(false, hasEventRight || hasEventLeft);
        MarketFragment marketFragment = findTab(MarketFragment.class);
        // The mall reloads with the new token only when the login started from the market trigger.
        if (trigger == CustomLoginDialog.TRIGGER.MARKET && marketFragment != null) {
            marketFragment.loadMallWithToken();
        }
    }

    /**
     * MemberSettingActivity returned a logout: the account prefs go back to their defaults, the
     * referral data, the mall's cookies and the sign-ins are cleared, and the tabs show zero.
     */
    public final void logout() {
        // The prefs are reset first, so refreshAllFragments at the end reads the default counters
        // and the tabs show zero.
        PreferenceHelper.resetDefaults(this);
        ReferrerHelper.clearReferrerData(this);
        MarketFragment marketFragment = findTab(MarketFragment.class);
        if (marketFragment != null) {
            marketFragment.clearWebData();
        }
        // getLoginDialog builds the dialog if needed, so the sign-in helpers exist even when no
        // login was shown this session.
        getLoginDialog().googleSignInHelper.signOut();
        getLoginDialog().facebookHelper.logOut();
        refreshAllFragments();
    }

    /**
     * "是" in DialogUtils.showRemoveBarcodeDialog: the same unbinding as BarcodeFragment's own
     * rebind confirmation.
     */
    public void unbindBarcodeCarrier() {
        // Does nothing when the carrier tab is not hosted.
        BarcodeFragment barcodeFragment = findBarcodeFragment();
        if (barcodeFragment != null) {
            barcodeFragment.unbindCarrier();
        }
    }

    public void selectBarcodeTab() {
        selectCarrierPage(0);
    }

    @Override
    public void onCarrierSelected(int type) {
        BarcodeFragment barcodeFragment = findBarcodeFragment();
        if (barcodeFragment != null) {
            barcodeFragment.addUnboundCarrier(type);
        }
    }

    /**
     * Called off the UI thread. Checks the period's carrier invoices against the stored and cloud
     * prize numbers, saves the changed prize types and then shows the check dialogs.
     */
    public void checkPrizeForPeriod(String period) {
        // Defaults autoMode to false, the re-check case.
        checkPrizeForPeriod(period, false);
    }

    /**
     * autoMode: the automatic check after a draw (PeriodSyncTask), not a re-check.
     */
    public void checkPrizeForPeriod(String period, boolean autoMode) {
        // The period's numbers from the prize host first, stored as PeriodSyncTask stores them.
        PrizeLookupTask lookupTask = new PrizeLookupTask(this, false);
        // The numbers are stored under the period string itself as key, and only when the lookup
        // found them.
        lookupTask.setCallback((found, numbers, winningNumbers, yearMonth) -> {
            if (found) {
                AppHelper.putStringPref(this, period, numbers);
            }
        });
        // Calling doInBackground and then onPostExecute directly runs the lookup synchronously on
        // this thread, so the numbers are stored before the invoices below are checked.
        lookupTask.onPostExecute(lookupTask.doInBackground(period));
        List<Item> items = ((MyApplication) getApplication()).getClient().findUnassignedByPeriod(period);
        // Cloud prize types are synced for the same list before each item's type is recomputed in
        // the loop.
        CloudPrizeHelper.getInstance().syncItemTypes(this, items);
        List<Item> winningItems = new ArrayList<>();
        for (Item item : items) {
            item.setType(PrizeChecker.checkPrize(this, item));
            // A rank above 0 counts as a win. For example, with three items where one ranks 2,
            // winningItems holds one item and the count passed on is 3.
            if (PrizeChecker.rankOf(item.getType()) > 0) {
                winningItems.add(item);
            }
        }
        // The dialogs must be built on the UI thread. The count covers every checked invoice, not
        // only the winners.
        runOnUiThread(() -> showPrizeCheck(period, items.size(), winningItems, autoMode));
    }

    private void showPrizeCheck(String period, int count, List<Item> winningItems, boolean autoMode) {
        // Kept so that a later share success can record "hadSharedPhoto" plus this period.
        checkPeriod = period;
        AutoCheckDialog autoCheckDialog = new AutoCheckDialog(this, period, new AutoCheckDialog.AutoCheckListener() {
            @Override
            public void onPrizeShown(int prizeIndex) {
                // The prize types changed, so the invoice list is reloaded.
                MyInvoiceFragment myInvoiceFragment = findTab(MyInvoiceFragment.class);
                if (myInvoiceFragment != null) {
                    myInvoiceFragment.refreshPeriod();
                }
            }

            @Override
            public void onShareClicked() {
            }
        });
        autoCheckDialog.autoMode = autoMode;
        // The e-invoice check, then the cloud-exclusive prize check, then the results.
        autoCheckDialog.showEInvoiceScanning(count);
        // Both delays count from the same moment: the paper step at 1.5 s and the results at 3 s.
        // The handlers use this thread's looper, which is the UI thread here.
        new Handler().postDelayed(() -> {
            autoCheckDialog.dialog.dismiss();
            autoCheckDialog.showPaperScanning(count);
        }, 1500);
        new Handler().postDelayed(() -> autoCheckDialog.setResults(winningItems, count), 3000);
    }

    /**
     * Runs once the first layout is done, so the lock can blur the laid-out screen. The promo and
     * offline prompts wait until the lock is passed.
     */
    public final void showStartupDialogs() {
        if (blurScreenVisible) {
            DialogUtils.showPatternLockDialog(this, unlocked -> onUnlocked());
        } else {
            showAdvertiseOrOffline();
        }
    }

    private void onUnlocked() {
        // The flag is cleared first so the page listener again restarts the camera on later visits
        // to the scan tab.
        blurScreenVisible = false;
        // Removes the blur layered on the content view while the lock was shown.
        Blurry.delete((ViewGroup) findViewById(android.R.id.content));
        // The scan tab skipped its camera start while the lock was up.
        if (captureFragment.visible) {
            captureFragment.scheduleCameraRestart(100);
        }
        showAdvertiseOrOffline();
    }

    /**
     * Also the re-check after the settings screen opened from the offline prompt.
     */
    public final void showAdvertiseOrOffline() {
        // Offline, only the offline dialog is shown, with neither promo nor rating prompt;
        // returning from settings under request 404 runs this again.
        if (!AppHelper.isNetworkAvailable(this)) {
            DialogUtils.showOfflineDialog(this);
            return;
        }
        AdvertiseDialog advertiseDialog = new AdvertiseDialog(this);
        // The rating prompt is considered only when no promo is shown, so a launch shows at most
        // one of them.
        if (advertiseDialog.shouldShow()) {
            advertiseDialog.show();
        } else {
            askRatingIfDue();
        }
    }

    /**
     * Every fifth launch asks for a rating until it is answered (a logout asks again): rating
     * opens the store page, a suggestion the contact mail.
     */
    public final void askRatingIfDue() {
        // The open count is incremented in onCreate before this runs, so launches 5, 10, 15 ask,
        // while launches 1 to 4 do not.
        if (AppHelper.getBooleanPref(this, "shouldAskRating", true) && AppHelper.getIntPref(this, "app_open_count", 0) % 5 == 0) {
            DialogUtils.showRatingDialog(this, rate -> {
                // Either answer stops further prompts.
                AppHelper.putBooleanPref(this, "shouldAskRating", false);
                if (rate) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=money.com.cwinvoice")));
                } else {
                    AppHelper.sendContactEmail(this, "評分與建議");
                }
            });
        }
    }

    /**
     * The server's settings go to "inv_config" (read on the next launch by the promo dialog, and
     * at once by the event flags and the left event icon); the version codes it carries decide
     * the update prompts.
     */
    public final void loadConfig() {
        InvoiceApi.getConfig((success, json) -> {
            if (success) {
                // The underscore policy maps snake_case JSON keys onto InvoiceConfig's camelCase
                // fields.
                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                InvoiceConfig.saveConfig(this, gson.fromJson(json.optJSONObject("config").toString(), InvoiceConfig.class));
                // The new config is stored by now, so the flags and the left icon read the new
                // values at once.
                loadEventFlags();
                captureFragment.loadLeftEventIcon();
                // A missing version code reads as 0 through optInt, so no prompt follows from it.
                showUpdatePrompt(json.optInt("min_version_code"), json.optInt("version_code"));
            }
        });
    }

    /**
     * Below the oldest usable version the update cannot be skipped.
     */
    public final void showUpdatePrompt(int minVersionCode, int versionCode) {
        int appVersionCode = 0;
        try {
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // For example, app 40 with minimum 42 forces the update; minimum 38 with latest 45 offers
        // an optional one; at 45 or above nothing is shown.
        if (appVersionCode < minVersionCode) {
            DialogUtils.showForceUpdateDialog(this);
        } else if (appVersionCode < versionCode) {
            DialogUtils.showUpdateDialog(this);
        }
    }

    /**
     * News the user has not read yet (not in "news_content") is announced on the scan tab and
     * counted on its badge; NewsActivity shows "current_news_content".
     */
    public final void loadNews() {
        InvoiceApi.getNews((success, json) -> {
            if (success) {
                // The whole server list is kept as current news; only the difference with the read
                // list counts as unread.
                String content = json.optJSONArray("news").toString();
                Gson gson = new Gson();
                List<RssItem> unread = new ArrayList<>(Arrays.asList(gson.fromJson(content, RssItem[].class)));
                // Removal relies on RssItem equality, so an item matches the read list only if
                // equals says so.
                unread.removeAll(Arrays.asList(gson.fromJson(AppHelper.getStringPref(this, "news_content", "[]"), RssItem[].class)));
                AppHelper.putStringPref(this, "current_news_content", content);
                // Saved even when zero, so the stored unread count follows the latest fetch. For
                // example, 5 server items with 3 already read gives 2.
                AppHelper.putIntPref(this, "unread_number", unread.size());
                if (!unread.isEmpty()) {
                    // Only the first unread item is announced, while the badge shows the full
                    // unread count.
                    captureFragment.showAnnouncement(unread.get(0));
                    captureFragment.setPointBadgeCount(unread.size());
                }
            }
        });
    }

    /**
     * Mission result codes (request 700) that name a tab or screen of this copy. Codes for
     * screens it lacks (713 write, 718 game, 380, 546) do nothing.
     */
    public final void handleMissionResult(int resultCode) {
        // Any code not listed is ignored.
        switch (resultCode) {
            case 711:
                selectTab(captureFragment);
                break;
            case 712:
                selectBarcodeTab();
                break;
            case 714:
                selectTab(findTab(MyInvoiceFragment.class));
                break;
            case 715:
                startActivity(new Intent(this, ManualInputActivity.class));
                break;
            case 716:
                selectTab(findTab(SettingFragment.class));
                break;
            case 717:
                selectTab(findTab(MarketFragment.class));
                break;
            case 282:
                selectCarrierPage(1);
                break;
            case 296:
                // Opened under request 842 so its scan and login results come back to
                // onActivityResult.
                startActivityForResult(new Intent(this, MapsActivity.class), 842);
                break;
            case 560:
                // Both member-settings launches use REQUEST_MEMBER_SETTING so a logout or a new
                // name returns here; only the extra differs.
                startActivityForResult(new Intent(this, MemberSettingActivity.class).putExtra("setAvator", true), SettingFragment.REQUEST_MEMBER_SETTING);
                break;
            case 937:
                startActivityForResult(new Intent(this, MemberSettingActivity.class).putExtra("setName", true), SettingFragment.REQUEST_MEMBER_SETTING);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of requests the tabs started themselves reach them through super.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 333:
                // Invoice detail, started here for the invoice list.
                MyInvoiceFragment myInvoiceFragment = findTab(MyInvoiceFragment.class);
                if (myInvoiceFragment != null) {
                    myInvoiceFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            // The result is both acted on here and forwarded to the market tab.
            case 700:
                handleMissionResult(resultCode);
                MarketFragment marketFragment = findTab(MarketFragment.class);
                if (marketFragment != null) {
                    marketFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 842:
                // Offers map: its scan button asks for the scan tab, and a login made there
                // needs the user data.
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getBooleanExtra("goScan", false)) {
                        selectTab(captureFragment);
                    }
                    if (data.getBooleanExtra("isDoLogin", false)) {
                        syncUserData(false, hasEventRight || hasEventLeft);
                    }
                }
                break;
            case 404:
                // Back from the settings screen opened by the offline prompt, the network is
                // checked again and the promo or rating flow resumes.
                showAdvertiseOrOffline();
                break;
            case SettingFragment.REQUEST_MEMBER_SETTING:
                // A logout takes precedence over a name change. A null data, as when the screen is
                // left with back, changes nothing.
                if (data != null && data.getBooleanExtra("logout", false)) {
                    logout();
                } else if (data != null) {
                    // The new nickname and avatar, read back by the next member settings screen.
                    AppHelper.putStringPref(this, "userName", data.getStringExtra("name"));
                    // A missing avatar number is stored as 0.
                    AppHelper.putIntPref(this, "userAvator", data.getIntExtra("avatorNum", 0));
                }
                break;
        }

        // Facebook share (16666) and sign-in results, and Google sign-in (19001).
        shareHelper.onActivityResult(requestCode, resultCode, data);
        // Null until a login dialog has been requested, in which case there is no sign-in result
        // to pass on.
        if (loginDialog != null) {
            loginDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme before setContentView, so the layout inflates with it.
        applyTheme();
        setContentView(R.layout.activity_main);

        soundPlayer = new SoundEffectPlayer(this, 2);
        shareHelper = new FacebookSharer(this, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // The pref key joins "hadSharedPhoto" with the last checked period, which stays ""
                // before any check this session.
                shareHelper.hasShared = true;
                AppHelper.putBooleanPref(MainActivity.this, "hadSharedPhoto" + checkPeriod, true);
            }

            @Override
            public void onCancel() {
                shareHelper.wasCancelled = true;
            }

            @Override
            public void onError(FacebookException error) {
            }
        });

        // Before setupViewPager, so the scan tab finds the flags already set.
        loadEventFlags();
        // The seller categories a scan looks up are read back from the last sync.
        SellerCategoryCache.getInstance().loadCategories(this);
        // Set before the tabs resume, so the scan tab keeps its camera off until the lock is
        // passed.
        blurScreenVisible = !AppHelper.getStringPref(this, "key_user_lock_number", "").isEmpty();
        setupViewPager();

        RemoteConfigManager.getInstance().init(this);
        loadConfig();
        // Counted before the posted start-up dialogs run, so askRatingIfDue sees this launch
        // included.
        AppHelper.putIntPref(this, "app_open_count", AppHelper.getIntPref(this, "app_open_count", 0) + 1);
        // Starts from the bind state; setNewsEnabled changes it when a barcode is bound or
        // unbound.
        newsEnabled = UserSession.isBound(this);

        // Registered here and unregistered in onDestroy.
        achievementReceiver = new MessageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("money.com.cwinvoice.ACHIEVEMENT");
        registerReceiver(achievementReceiver, filter);
        // processQueue posts on the calling thread.
        if (UserSession.isLoggedIn(this)) {
            // The token is read on the UI thread before the worker thread starts.
            final String accessToken = UserSession.getAccessToken(this);
            new Thread(() -> AchievementQueue.processQueue(getApplicationContext(), accessToken)).start();
        }

        // A bound phone barcode brings in its new carrier invoices through the broker.
        if (UserSession.isBound(this)) {
            startCarrierSync();
        }

        // DeeplinkActivity passes on links it does not open itself.
        String url = getIntent().getStringExtra("KEYS_URL");
        // Handled at once, before the start-up dialogs posted below.
        if (url != null) {
            handleDeepLink(url, "", "deeplink");
        }

        viewPager.post(() -> {
            // The start tab is shown without a page change, so it is marked visible once laid out.
            tabs.get(currentPage).markVisible();
            showStartupDialogs();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The carrier screens read the barcode, its code and the NFC check from here, and a bind
        // made in the meantime changes them.
        CarrierManager.getInstance().loadSettings(this);
        if (newsEnabled) {
            // After the tabs are laid out, so that the scan tab can show the announcement.
            viewPager.post(() -> loadNews());
        }
    }

    /**
     * From the first month of the oldest of the three counted periods (a month above 8 is taken
     * as last year's); the notice counts the new invoices of each period.
     */
    public final void startCarrierSync() {
        // Two steps back from the current period give the oldest of the three counted periods.
        String oldestPeriod = AppUtil.getPreviousPeriodKey(AppUtil.getPreviousPeriodKey(AppUtil.getCurrentPeriod()));
        // The key's last two digits are the closing month, and one less is the period's first
        // month; a key ending in 06 gives "5".
        String monthStart = String.valueOf(Integer.parseInt(oldestPeriod) % 100 - 1);
        new EInvoiceHelper().startSync(this, UserSession.getBarcode(this), UserSession.getVerifyCode(this), monthStart,
                new EInvoiceHelper.SyncCallback() {
            @Override
            public void onSyncComplete(boolean success) {
            }

            @Override
            public void onSyncSummary(int total, int successCount, int failCount, int totalPoint,
                                      int period0Count, int period1Count, int period2Count) {
                // The notice appears only when at least one of the three periods got new invoices,
                // and it is posted to the UI thread to show the dialog.
                if (period0Count + period1Count + period2Count > 0) {
                    runOnUiThread(() -> DialogUtils.showNewInvoiceNotice(MainActivity.this, period0Count, period1Count, period2Count));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is removed here, and the sound player is released
        // after it.
        if (achievementReceiver != null) {
            unregisterReceiver(achievementReceiver);
        }
        soundPlayer.release();
    }
}
