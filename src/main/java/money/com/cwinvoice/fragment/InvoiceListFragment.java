/*
 * Shows one period's invoices in a list with a total, a count and a prize status line, and keeps
 * each stored invoice's prize type current. loadInvoices does the main work. It reads the stored
 * invoices for the year-and-period key, reads the special list from preferences and four more
 * lists from CloudPrizeHelper, and classifies each invoice through classifyInvoice, which collects
 * changed items in changedInvoices. It writes those back through the client, then refreshes the
 * adapter, totals and bottom text on the UI thread. Syncing runs PeriodSyncTask, then on success a
 * seller-category chain, and after a short delay an InvoiceLoadTask; each of these leads back to
 * loadInvoices.
 */
package money.com.cwinvoice.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.core.content.ContextCompat;

import app.adapter.InvoiceAdapter;
import app.feature.UserSession;
import app.feature.DialogUtils;
import app.feature.PrizeChecker;
import app.feature.SellerCategoryCache;
import app.feature.ThemeManager;
import app.invoice.task.InvoiceLoadTask;
import app.invoice.core.task.PeriodSyncTask;
import app.prefs.AppHelper;
import app.prefs.AppUtil;
import app.prefs.Analytics;
import app.ui.base.BaseFragment;
import app.ui.listener.OnPeriodChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.MapsActivity;
import money.com.cwinvoice.base.CustomLinearLayoutManager;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.helper.CloudPrizeHelper;

import org.json.JSONObject;

public class InvoiceListFragment extends BaseFragment implements OnPeriodChangedListener {

    public static final String TAG = InvoiceListFragment.class.getSimpleName();
    /**
     * totalAmount and winningAmount are reset and recomputed on every load. year and period hold
     * the shown period and form the storage key.
     */
    public int totalAmount = 0, winningAmount = 0, period, year;
    public RecyclerView recyclerView;
    public InvoiceAdapter invoiceAdapter;
    /**
     * changedInvoices gathers the items whose type classifyInvoice altered during one load, so
     * they can be written back in a single updateTypes call.
     */
    public List<Item> invoices, changedInvoices;
    public MyApplication app;
    public TextView totalPriceText, totalCountText, bottomText, noInvoiceText;
    public ImageView entranceImage;
    public SwipeRefreshLayout swipeRefresh;
    public CardView syncCard;
    /**
     * Each flag is true when the matching list text is anything other than the "NO DATA" default.
     */
    public boolean hasSpecialPrizeList, hasMegaPrizeList, hasKiloPrizeList, hasEightHundredPrizeList, hasHundredPrizeList;
    public int prizeStatus; // 0:開獎中 , 1:已開獎, -1:過期

    /**
     * sync handles every trigger value the same way, by calling startSyncTask.
     */
    public enum SYNC_TRIGGER {
        ON_CREATE,
        SYNC_BTN,
        SYNC_SWIPE
    }

    @Override
    public void initViews() {
    }

    @Override
    public void markVisible() {
        super.markVisible();
        // Reloads with the stored year and period each time the fragment is marked visible.
        Analytics.logScreenView(hostActivity, "發票列表頁面");
        loadInvoices(year, period);
    }

    /**
     * Sets the item's type string and returns the same item. Without a special list, type "9" is
     * used while the period is open and "10" once it is closed. Otherwise the special-list match
     * is refined by the other lists. For example, a number with special result "0" that appears in
     * both the hundred and kilo texts becomes "14" and then "12".
     */
    public final Item classifyInvoice(Item item, int prizeStatus, String spPrizeList, String megaPrizeList, String kiloPrizeList, String elePrizeList, String hundredPrizeList, boolean hasSpPrizeList) {
        String oldPrize = item.getType();
        if (!hasSpPrizeList && prizeStatus == 0) {
            if (!oldPrize.equals("9")) {
                item.setType("9");
                changedInvoices.add(item);
            }
            return item;
        } else if (!hasSpPrizeList && prizeStatus == 1) {
            if (!oldPrize.equals("10")) {
                item.setType("10");
                changedInvoices.add(item);
            }
            return item;
        }

        // A number that wins nothing on the special list is looked up on the 500 and 800 lists.
        // The mega and kilo checks override the special-list result. Kilo is checked last, so it
        // wins if both lists contain the number. These checks test whether the number appears
        // anywhere in the list text, not whether it equals a list entry.
        String newPrize = PrizeChecker.matchPrize(spPrizeList, item.getInvoice());
        if (newPrize.equals("0")) {
            if (hundredPrizeList.contains(item.getInvoice())) {
                newPrize = "14";
            }
            if (elePrizeList.contains(item.getInvoice())) {
                newPrize = "15";
            }
        }
        if (megaPrizeList.contains(item.getInvoice())) {
            newPrize = "13";
        }

        if (kiloPrizeList.contains(item.getInvoice())) {
            newPrize = "12";
        }

        // Items already typed "14" or "15" are never reassigned here. Only real changes are added
        // to changedInvoices.
        if (!item.getType().equals(newPrize) && !item.getType().equals("14") && !item.getType().equals("15")) {
            item.setType(newPrize);
            changedInvoices.add(item);
        }
        return item;
    }

    /**
     * Scans invoices and removes each entry whose number matches, notifying the adapter at that
     * index.
     */
    public final void removeInvoiceByNumber(String invoiceNumber) {
        for (int i = 0; i < invoices.size(); i++) {
            if (invoices.get(i).getInvoice().equals(invoiceNumber)) {
                invoices.remove(i);
                invoiceAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Builds the same key that loadInvoices uses for stored invoices and prize lists.
     */
    public String getPeriodKey() {
        return year + AppUtil.padTwoDigits(period);
    }

    /**
     * Creates fresh lists. This must run after bindViews, because it uses recyclerView. app comes
     * from the host activity's application.
     */
    public final void initAdapter() {
        invoices = new ArrayList<>();
        changedInvoices = new ArrayList<>();
        invoiceAdapter = new InvoiceAdapter(hostActivity, invoices);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(hostActivity));
        recyclerView.setAdapter(invoiceAdapter);

        if (hostActivity != null) {
            app = (MyApplication) hostActivity.getApplication();
        }
    }

    /**
     * Uses both the bound views and the adapter, so it runs after bindViews and initAdapter.
     */
    public final void setListeners() {
        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);
        syncCard.setOnClickListener(this::onSyncButtonClick);
        entranceImage.setOnClickListener(this::onEntranceClick);
        invoiceAdapter.setLongClickListener(this::onItemLongClick);
    }

    public final void bindViews(View view) {
        recyclerView = view.findViewById(R.id.rv_invoice);
        totalPriceText = view.findViewById(R.id.tv_total_price);
        totalCountText = view.findViewById(R.id.tv_total_count);
        bottomText = view.findViewById(R.id.tv_bottom);
        noInvoiceText = view.findViewById(R.id.tv_no_invoice);
        entranceImage = view.findViewById(R.id.iv_entrance);
        syncCard = view.findViewById(R.id.cv_sync);
        swipeRefresh = view.findViewById(R.id.layout_swipe_refresh);

        // set recyclerView's divider
        DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        decoration.setDrawable(new ColorDrawable(Color.parseColor("#fafafa")));
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Stores the new period before reloading, so later reloads from sync callbacks use it too.
     */
    @Override
    public void onPeriodChanged(int year, int period) {
        this.period = period;
        this.year = year;
        loadInvoices(year, period);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 333 with RESULT_OK, only the list contents are replaced. Types, totals
        // and bottom text are not recomputed here.
        if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
            invoices.clear();
            invoices.addAll(app.getClient().listByPeriodRaw(year + AppUtil.padTwoDigits(period)));
            invoiceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invoice_list, container, false);
        bindViews(view);
        initAdapter();
        setListeners();
        // Before any load, prizeStatus holds its default 0, so the bottom text starts in
        // open-period form.
        updatePrizeStatus(period);

        // For a bound user, a sync starts on creation without the refresh indicator (withDialog is
        // false).
        if (UserSession.isBound(hostActivity)) {
            sync(false, SYNC_TRIGGER.ON_CREATE);
        }
        return view;
    }

    /**
     * Can be reached from visibility changes, period changes and every sync callback.
     */
    public void loadInvoices(int year, int period) {
        // invoices is null until onCreateView runs initAdapter. A markVisible or onPeriodChanged
        // call that comes before the view exists does nothing.
        if (hostActivity == null || hostActivity.isFinishing() || invoices == null) return;
        CloudPrizeHelper cloudPrizeHelper = CloudPrizeHelper.getInstance();
        String periodKey = year + AppUtil.padTwoDigits(period);
        invoices.clear();
        changedInvoices.clear();

        invoices.addAll(app.getClient().listByPeriodRaw(periodKey));

        // The special list comes from preferences and defaults to "NO DATA". The other four lists
        // come from CloudPrizeHelper, and the flags below treat "NO DATA" as missing.
        String prizeList = AppHelper.getStringPref(hostActivity, periodKey, "NO DATA");
        String megaPrizeList = cloudPrizeHelper.getPrizeText(hostActivity, periodKey, CloudPrizeHelper.PrizeListKind.MEGA);
        String kiloPrizeList = cloudPrizeHelper.getPrizeText(hostActivity, periodKey, CloudPrizeHelper.PrizeListKind.KILO);
        String eightPrizeList = cloudPrizeHelper.getPrizeText(hostActivity, periodKey, CloudPrizeHelper.PrizeListKind.EIGHT_HUNDRED);
        String hundredPrizeList = cloudPrizeHelper.getPrizeText(hostActivity, periodKey, CloudPrizeHelper.PrizeListKind.HUNDRED);


        hasSpecialPrizeList = !prizeList.equals("NO DATA");
        hasMegaPrizeList = !megaPrizeList.equals("NO DATA");
        hasKiloPrizeList = !kiloPrizeList.equals("NO DATA");
        hasEightHundredPrizeList = !eightPrizeList.equals("NO DATA");
        hasHundredPrizeList = !hundredPrizeList.equals("NO DATA");

        // The local status drives classification in the loop below. The field copy may be raised
        // to 1 when a special list exists and drives the bottom text. For example, status 0 with a
        // special list shows winnings, yet items are still classified with status 0.
        int prizeStatus = AppUtil.checkPeriodStatus(periodKey);

        this.prizeStatus = prizeStatus;

        // 若未結算，但prizeList有資料時，更新prizeStatus
        if (this.prizeStatus == 0 && hasSpecialPrizeList) {
            this.prizeStatus = 1;
        } else if (this.prizeStatus == 1 && !hasSpecialPrizeList && !hasHundredPrizeList && !hasEightHundredPrizeList && !hasKiloPrizeList && !hasMegaPrizeList) {
            // 彈出toast，提醒用戶稍後再試
            hostActivity.runOnUiThread(this::showNoPrizeToast);
        }

        totalAmount = 0;
        winningAmount = 0;
        for (int i = 0; i < invoices.size(); i++) {// 更新未設置或錯誤的對獎結果
            Item item = invoices.get(i);
            // Any status other than 0 or 1, such as -1, sets every item to "11".
            if (prizeStatus == 1 || prizeStatus == 0) {
                item = classifyInvoice(item, prizeStatus, prizeList, megaPrizeList, kiloPrizeList, eightPrizeList, hundredPrizeList, hasSpecialPrizeList);
            } else {
                item.setType("11");
            }

            // Winning types are 1 to 8 and anything above 11, so 0, 9, 10 and 11 add nothing, and
            // neither does a donated invoice (mark "1"). For example, a non-donated "12" adds
            // rankOf("12"). A non-numeric type makes parseInt throw NumberFormatException.
            int rankNumber = Integer.parseInt(item.getType());
            // 判斷是否為捐贈
            boolean isDonation = item.getDonateMark().equals("1");
            if (((rankNumber > 0 && rankNumber < 9) || rankNumber > 11) && !isDonation) {
                winningAmount += PrizeChecker.rankOf(item.getType());
            }
        }
        // Writes all collected type changes in one call before the UI refresh is posted.
        app.getClient().updateTypes(changedInvoices);
        hostActivity.runOnUiThread(() -> onListUpdated(period));
    }

    /**
     * Runs on the UI thread. The adapter is notified first, totals are taken from the adapter's
     * items, the bottom text is set, and the list scrolls to the top.
     */
    private void onListUpdated(int period) {
        invoiceAdapter.notifyDataSetChanged();
        updateTotals(invoiceAdapter.getItems());
        updatePrizeStatus(period);// 顯示中獎金額
        recyclerView.scrollToPosition(0);// 讓畫面自動滾動到Recycler View開頭
    }

    /**
     * With winnings, the text uses the theme primary color and returns early. The other known
     * statuses fall through to black text, and an unknown status leaves the text unchanged. For an
     * open period 4, the text names 5/25.
     */
    public final void updatePrizeStatus(int period) {
        if (prizeStatus == 0) {// period open
            bottomText.setText("將在" + (period + 1) % 12 + "/25開獎");
        } else if (prizeStatus == 1) {// period closed
            if (winningAmount != 0) {
                bottomText.setText("共" + AppUtil.formatAmount(String.valueOf(winningAmount)) + "元");
                bottomText.setTextColor(ContextCompat.getColor(hostActivity, ThemeManager.themePrimaryRes));
                return;
            } else {
                bottomText.setText("本期無中獎發票");
            }
        } else if (prizeStatus == -1) {
            bottomText.setText("已過領獎期限");
        } else {
            return;
        }

        bottomText.setTextColor(Color.BLACK);
    }

    /**
     * update total invoice and price value
     */
    public final void updateTotals(List<Item> items) {
        // Each money string is parsed as a double and added to an int field, and the compound
        // assignment truncates each step. For example, "120.5" then "30" give 120 and then 150. An
        // empty list shows 0 and makes noInvoiceText visible.
        totalAmount = 0;
        for (int i = 0; i < items.size(); i++)
            totalAmount += Double.parseDouble(items.get(i).getMoney());
        totalCountText.setText("消費總金額(共" + AppUtil.formatAmount(String.valueOf(items.size())) + "張發票)");
        totalPriceText.setText(AppUtil.formatAmount(String.valueOf(totalAmount)));
        noInvoiceText.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Acts only when the invoice's random number is "****". It then opens the edit dialog, whose
     * answer goes to onDeleteResult, and returns true to consume the press; otherwise it returns
     * false.
     */
    private boolean onItemLongClick(View view, int position) {
        Item invoice = invoiceAdapter.getItems().get(position);
        if (invoice.getRandom_num().equals("****")) {
            Item item = invoiceAdapter.getItems().get(position);
            DialogUtils.showInvoiceEditDialog(hostActivity, deleteClicked -> onDeleteResult(position, item, deleteClicked));
            return true;
        }
        return false;
    }

    /**
     * Deleting removes the invoice from storage, from the adapter's items and from invoices, then
     * recomputes the totals. Any other answer opens the remark dialog 200 ms later through a
     * Handler on the current thread.
     */
    private void onDeleteResult(int position, Item item, boolean deleteClicked) {
        if (deleteClicked) {
            String invoiceNum = item.getInvoice();
            app.getClient().deleteInvoice(invoiceNum, item.getPeriod());
            invoiceAdapter.getItems().remove(item);
            removeInvoiceByNumber(invoiceNum);
            updateTotals(invoiceAdapter.getItems());
            invoiceAdapter.notifyDataSetChanged();
        } else {
            new Handler().postDelayed(() -> showRemarkDialog(position, item), 200);
        }
    }

    private void showRemarkDialog(int position, Item item) {
        DialogUtils.showRemarkDialog(hostActivity, item, (changeClicked ->
                saveRemark(item, changeClicked)));
    }

    /**
     * The item is written through the client only when the change is confirmed.
     */
    private void saveRemark(Item item, boolean changeClicked) {
        if (changeClicked) {
            app.getClient().updateItem(item);
            invoiceAdapter.notifyDataSetChanged();
        }
    }

    private void onEntranceClick(View view) {
        Analytics.logEvent(hostActivity, "點擊優惠地圖");
        Intent i = new Intent(getActivity(), MapsActivity.class);
        // Started from the host activity with request code 842, so the result is delivered to the
        // activity's onActivityResult rather than to this fragment's.
        hostActivity.startActivityForResult(i, 842);
    }

    private void onSyncButtonClick(View view) {
        sync(true, SYNC_TRIGGER.SYNC_BTN);
    }

    private void onSwipeRefresh() {
        sync(true, SYNC_TRIGGER.SYNC_SWIPE);
    }

    /**
     * Returns early without a host. The refresh indicator is turned on only when withDialog is
     * true and it is not already refreshing.
     */
    public void sync(boolean withDialog, SYNC_TRIGGER trigger) {
        if (hostActivity == null) return;
        Analytics.logEvent(hostActivity, "發票同步");
        if (swipeRefresh != null && !swipeRefresh.isRefreshing() && withDialog) {
            swipeRefresh.setRefreshing(true);
        }
        switch (trigger) {
            case ON_CREATE:
            case SYNC_BTN:
            case SYNC_SWIPE:
                startSyncTask(withDialog);
                break;
        }
    }

    /**
     * Reached only through scheduleSync. It always shows the refresh indicator, and its task's
     * callback clears it and reloads.
     */
    private void syncInvoices() {
        if (hostActivity == null) return;
        Analytics.logEvent(hostActivity, "發票同步-財政部");
        if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }

        InvoiceLoadTask invoiceLoadTask = new InvoiceLoadTask(hostActivity);
        invoiceLoadTask.setListener(this::onInvoiceSyncFinished);
        invoiceLoadTask.execute();
    }

    private void onInvoiceSyncFinished(boolean fromNet, int periodStatus) {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        loadInvoices(year, period);
    }

    /**
     * With a dialog, if the shown key is numerically smaller than the key from applying
     * getPreviousPeriodKey twice to getCurrentPeriod, the task is given the shown key. For
     * example, shown 11303 against 11305 sets it, while shown 11305 does not.
     */
    public void startSyncTask(boolean withDialog) {
        if (hostActivity == null) return;
        PeriodSyncTask periodSyncTask = new PeriodSyncTask(hostActivity, withDialog);
        if (withDialog) {
            String periodKey = this.getPeriodKey();
            String currentPeriodKey = AppUtil.getPreviousPeriodKey(AppUtil.getPreviousPeriodKey(AppUtil.getCurrentPeriod()));
            if (Integer.parseInt(periodKey) < Integer.parseInt(currentPeriodKey)) {// 選取非當期下更新中獎號碼
                periodSyncTask.setPeriodKey(periodKey);
            }
        }
        periodSyncTask.setCallback((syncState, period) -> onSyncResult(withDialog, syncState, period));
        periodSyncTask.execute();
    }

    /**
     * Clears the refresh indicator first. On success it starts the seller-category chain and, with
     * a dialog, shows a status message; on failure it shows a timeout message.
     */
    private void onSyncResult(boolean withDialog, boolean syncState, int period) {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        if (syncState) {             // 與伺服器連線成功
            Set<String> sellerIdSet = SellerCategoryCache.getInstance().getSellerIds(hostActivity);
            // With no seller ids, the list reloads right away. Otherwise it reloads at the end of
            // the category chain: fetchCategoryList, then onCategoryListFetched, then loadInvoices.
            if (sellerIdSet.size() == 0) loadInvoices(year, this.period);
            SellerCategoryCache.getInstance().syncCategories(sellerIdSet, hostActivity, this::fetchCategoryList);
            if (withDialog) {
                AppHelper.showMessageIfActive(hostActivity, "已是最新狀態！");
            }
        } else AppHelper.showMessageIfActive(hostActivity, "連線逾時，請稍後再試！");
        // Runs on both success and failure, so InvoiceLoadTask follows every period sync.
        scheduleSync();// 啟動自動同步
    }

    /**
     * The 250 ms delay is posted on a Handler bound to the calling thread's looper.
     */
    public void scheduleSync() {
        new Handler().postDelayed(this::syncInvoices, 250);
    }

    /**
     * Ignores status and result and always starts the category list fetch.
     */
    private void fetchCategoryList(boolean status, JSONObject result) {
        SellerCategoryCache.getInstance().fetchCategoryList(hostActivity, this::onCategoryListFetched);
    }

    /**
     * Reloads whether or not the fetch succeeded.
     */
    private void onCategoryListFetched(boolean status, JSONObject result) {
        loadInvoices(year, period);
    }

    private void showNoPrizeToast() {
        AppHelper.showToast(hostActivity, "未取得中獎清單，稍後再試");
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
