/*
 * Shows one stored invoice passed in the launching Intent and lets the user verify, recategorize
 * or delete it. onCreate binds the views, reads the Item and carrier, parses any saved detail JSON
 * into detailItems, marks the item as seen, then calls loadDetail. The query callbacks that
 * loadDetail starts save the fetched JSON through the application's client, re-parse it and
 * re-bind the header on the UI thread. detailItems is a single list shared by the parsers and
 * InvoiceDetailAdapter, and it is changed in place so the adapter sees the new rows once notified.
 * The verify icons show whether line items were obtained (OK) or are still pending (ING); NOTHING
 * hides both.
 */
package money.com.cwinvoice.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.invoice.AdInfo;
import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.feature.CategoryDialog;
import app.feature.DialogUtils;
import app.feature.EinvoiceApi;
import app.invoice2.InvoiceRecord;
import app.invoice.task.ItemCategory;
import app.prefs.AppUtil;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.lib.invoice.EInvoiceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceDetail2Activity extends AppCompatActivity {
    public static final String TAG = InvoiceDetail2Activity.class.getSimpleName();
    /**
     * OK means line items were parsed, ING means verification is still pending, and NOTHING hides
     * both indicators, as on the hand-entered "****" path.
     */
    public enum INV_VERIFY_STATUS {OK, ING, NOTHING;}
    public INV_VERIFY_STATUS verifyStatus = INV_VERIFY_STATUS.NOTHING;

    public ImageView categoryIcon, editIcon,verifyOkIcon,verifyIngIcon;
    public TextView categoryText, sellerText, numberText, timeText, carrierText, pointText, deleteText, resultText, quantityText;
    public CardView resultCard;
    public ListView detailList;
    public RelativeLayout backLayout,categoryLayout,toolbar;
    public ConstraintLayout verifyLayout;
    /**
     * Invoice being shown, deserialized from the "data" extra; its fields drive both the header
     * and the detail queries.
     */
    public Item item;
    /**
     * Backing list handed to InvoiceDetailAdapter in readIntentData; the parsers clear and refill
     * this same instance, so it is not reassigned afterwards.
     */
    public List<AdInfo> detailItems;
    public InvoiceDetailAdapter detailAdapter;
    /**
     * Both are overwritten by parseDetails; invoiceTime starts empty, so until details arrive the
     * time line shows only the date.
     */
    public String sellerName, invoiceTime = "";
    /**
     * carrier comes from the "carrier" extra; date is reshaped with hyphens in readIntentData.
     */
    public String carrier, date;
    /**
     * Prize type parsed from item.getType(); bindDetails uses it to decide whether the prize card
     * shows.
     */
    public int invoiceType;

    // ****
    // * Ui functions
    // ****
    public final void setVerifyStatus(INV_VERIFY_STATUS status) {
        // Toggles the icons' parent views so at most one indicator shows: OK and NOTHING break out
        // to the final line that hides the pending indicator, while ING returns early after
        // showing it.
        switch (status) {
            case OK:
                verifyStatus = INV_VERIFY_STATUS.OK;
                ((View) verifyOkIcon.getParent()).setVisibility(View.VISIBLE);
                break;
            case ING:
                verifyStatus = INV_VERIFY_STATUS.ING;
                ((View) verifyOkIcon.getParent()).setVisibility(View.GONE);
                ((View) verifyIngIcon.getParent()).setVisibility(View.VISIBLE);
                return;
            case NOTHING:
                verifyStatus = INV_VERIFY_STATUS.NOTHING;
                ((View) verifyOkIcon.getParent()).setVisibility(View.GONE);
                break;
            default:
                return;
        }
        ((View) verifyIngIcon.getParent()).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the list as one row from the remark, read as a JSON object with price, name and
     * count keys. The list is cleared before parsing, so a remark that is not such JSON leaves it
     * empty. The adapter is not notified here.
     */
    public final void loadRemarkDetail() {
        JSONObject jsonObject;
        try {
            detailItems.clear();
            jsonObject = new JSONObject(item.getRemark());
            AdInfo adInfo = new AdInfo();
            adInfo.note = jsonObject.getString("price");
            adInfo.key = jsonObject.getString("name");
            adInfo.value = jsonObject.getString("count");
            adInfo.hint = "";
            detailItems.add(adInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the record by invoice number through the application's client, reports success, and
     * finishes with RESULT_OK.
     */
    private void onDeleteConfirmed(DialogInterface aDialog, int id) {
        ((MyApplication)getApplication()).getClient().deleteByInvoiceNo(item.getInvoice());
        Analytics.logEvent(InvoiceDetail2Activity.this, "刪除發票");
        AppHelper.showMessageIfActive(InvoiceDetail2Activity.this,"發票刪除成功");
        setResult(RESULT_OK);
        finish();
    }

    // ****
    // * Task functions
    // ****
    public final void syncInvoicePeriod() {
        // Recomputes the period from the invoice date, writes it to the in-memory item, and asks
        // via the period dialog; the stored period then becomes that period on a negative answer
        // or the one after it on a positive answer. oldPeriod is captured before setPeriod
        // overwrites it, because updatePeriod is given the old value.
        String newPeriod = AppUtil.rocToPeriod(item.getDate());
        String oldPeriod = item.getPeriod();
        item.setPeriod(newPeriod);
        DialogUtils.showPeriodSelectDialog(this, item, new DialogUtils.IOnConfirmedListener() {
            @Override
            public void onConfirm(boolean isPositive) {
                if (isPositive) {
                    String nextPeriod = AppUtil.getNextPeriod(newPeriod);
                    ((MyApplication)getApplication()).getClient().updatePeriod(item.getInvoice(),oldPeriod,nextPeriod);
                } else {
                    ((MyApplication)getApplication()).getClient().updatePeriod(item.getInvoice(),oldPeriod,newPeriod);
                }
            }
        });
    }

    /**
     * Handles the "0000" query: on success the raw JSON is kept on the item, parsed into the list
     * and saved, then the helper fills the item and it is uploaded, with the reply continuing in
     * onSellerInfoResponse. A failed query changes nothing, leaving the pending indicator that
     * readIntentData set for the empty JSON.
     */
    private void onEInvoiceResponse(EInvoiceHelper helper,boolean success, JSONObject response) {
        if (success) {
            String dataJson = response.toString();
            item.setJson_string(dataJson);
            parseDetails(dataJson);
            ((MyApplication)getApplication()).getClient().updateJson(item.getInvoice(),item.getPeriod(), dataJson);
            helper.fillRawInvoice(item);
            EinvoiceApi.uploadInvoiceRaw(this, item, (successValue,responseValue) -> onSellerInfoResponse(successValue,responseValue));
        }
    }

    /**
     * Takes the first non-empty name from sellerParentNickname, sellerParentName and sellerName;
     * an empty nickname with parent name "X" gives "X". A missing key throws JSONException, which
     * is logged to Crashlytics and skips the save, but the refresh below still runs on the UI
     * thread.
     */
    private void onSellerInfoResponse(boolean success, JSONObject responseValue) {
        try {
            String remark = responseValue.getString("sellerParentNickname");
            if (remark.isEmpty()) {
                remark = responseValue.getString("sellerParentName");
                if (remark.isEmpty()) {
                    remark = responseValue.getString("sellerName");
                }
            }
            int point = responseValue.getInt("point");
            item.setSellerName(remark);
            item.setPoint(point + "");
            ((MyApplication)getApplication()).getClient().updateSellerAndPoint(item.getInvoice(),item.getPeriod(), remark, point + "");
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        runOnUiThread(() -> {
            refreshDetailAdapter();
        });
    }

    /**
     * With no stored JSON only the pending indicator is shown; otherwise the header is rebound and
     * the rows redrawn. It touches views, which is why it is posted with runOnUiThread.
     */
    private void refreshDetailAdapter() {
        if (item.getJson_string().isEmpty()) {
            setVerifyStatus(INV_VERIFY_STATUS.ING);
        } else {
            bindDetails();
            detailAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A successful reply containing invPeriod is treated as full detail and saved. A successful
     * reply without it falls back to the remark row and, when longTime is set, also reopens the
     * period dialog on the UI thread. Exceptions and failed queries show a message and fall back
     * to the remark row as well. Every path ends by refreshing the view on the UI thread.
     */
    private void onVerifyResponse(boolean longTime, boolean success, JSONObject response) {
        if (success) {
            String dataJson = response.toString();
            try {
                if (response.has("invPeriod")) {
                    item.setJson_string(dataJson);
                    parseDetails(dataJson);
                    ((MyApplication)getApplication()).getClient().updateJson(item.getInvoice(),item.getPeriod(), dataJson);
                } else {
                    if (longTime) {
                        runOnUiThread(() -> {
                            refreshPeriod();
                        });
                    }
                    loadRemarkDetail();
                }
            } catch (Exception e) {
                AppHelper.showLongMessageIfActive(this, "未能成功與財政部確認消費明細\n\n或是店家還沒上傳資料\n(最晚於發票開立48小時後可查詢)");
                loadRemarkDetail();
                e.printStackTrace();
            }
        } else {
            AppHelper.showMessageIfActive(this,"財政部系統/網路異常，請稍後再試。");
            loadRemarkDetail();
        }
        runOnUiThread(() -> refreshDetailView());
    }

    /**
     * Same check as refreshDetailAdapter: an empty stored JSON means no details were obtained, so
     * only the pending indicator is shown.
     */
    private void refreshDetailView() {
        if (item.getJson_string().isEmpty()) {
            setVerifyStatus(INV_VERIFY_STATUS.ING);
        } else {
            bindDetails();
            detailAdapter.notifyDataSetChanged();
        }
    }

    private void refreshPeriod() {
        syncInvoicePeriod();
    }

    /**
     * Chooses how line items are obtained. When offline, the remark row replaces whatever
     * readIntentData parsed, and the method stops. Random code "****" builds one local row and
     * makes no query. Otherwise, with no stored JSON, code "0000" goes through EInvoiceHelper and
     * any other code through InvoiceRecord; when JSON is already stored no query runs.
     */
    public final void loadDetail() {
        if(!AppHelper.isNetworkAvailable(this)) {
            loadRemarkDetail();
            AppHelper.showLongMessageIfActive(InvoiceDetail2Activity.this, "尚須透過網路取得完整消費明細。目前網路連線失敗，請確認網路連線，或稍後再試。");
            return;
        }
        if (item.getRandom_num().equals("****")) {
            AdInfo row = new AdInfo();
            row.note = item.getMoney();
            row.key = item.getRemark();
            // note and hint both carry the amount, and value is left unset, so this row's quantity
            // cell gets no text.
            row.hint = item.getMoney();
            detailItems.add(row);
            sellerName = "自訂輸入傳統發票";
            // Hides the activity's quantity label, since this single row has no count.
            quantityText.setVisibility(View.GONE);
            setVerifyStatus(INV_VERIFY_STATUS.NOTHING);
            return;
        }

        if (item.getJson_string().isEmpty() && !item.getRandom_num().equals("0000")) {
            // Computed before the query so onVerifyResponse can decide whether to reopen the
            // period dialog.
            boolean longTime = AppUtil.isEvenMonthEndDay(item.getDate());
            new InvoiceRecord(item).queryInvoice(this, (success, response) ->
                    onVerifyResponse(longTime, success, response));
        } else if (item.getJson_string().isEmpty() && item.getRandom_num().equals("0000")) {
            EInvoiceHelper eInvoiceHelper = new EInvoiceHelper();
            eInvoiceHelper.queryInvoice(this,item,(success,response) -> onEInvoiceResponse(eInvoiceHelper,success,response));
        }
    }

    /**
     * Clears the new flag and persists the whole item through the client as soon as the detail
     * screen opens.
     */
    public final void markNotNew() {
        item.setIsNew(0);
        ((MyApplication)getApplicationContext()).getClient().updateItem(item);
    }

    /**
     * Recomputes every header field from item and the parsed fields, because it is called again
     * after each detail load and category change.
     */
    public final void bindDetails() {
        boolean donated = item.getDonateMark().equals("1");
        String invNum = item.getInvoice();
        // Masks the last three characters, e.g. AB12345678 becomes AB12345***; the number needs at
        // least three characters.
        if (donated) {
            invNum = invNum.substring(0, invNum.length() - 3) + "***";
        }
        numberText.setText(invNum);
        timeText.setText(date + " " + invoiceTime);
        carrierText.setText(carrier + "。隨機碼:" + item.getRandom_num());
        String point = item.getPoint();
        // Any point string containing a minus sign shows as zero, so "-5" displays as +0P.
        if (point.contains("-")) {
            point = "0";
        }
        pointText.setText("+" + point + "P");
        sellerText.setText(sellerName);

        // When the carrier extra equals this donated label, the points line shows the label and
        // the carrier line keeps only the random code.
        if (carrier.equals("發票已捐贈")) {
            pointText.setText("發票已捐贈");
            carrierText.setText("隨機碼:" + item.getRandom_num());
        }

        // Shows the prize card for types 1 to 8 and above 11 on undonated invoices; types 0, 9, 10
        // and 11 leave it INVISIBLE, still taking layout space.
        if ((invoiceType < 9 && invoiceType > 0 || invoiceType > 11) && !donated) {
            resultCard.setVisibility(View.VISIBLE);
            resultText.setText(AppHelper.getPrizeName(invoiceType));
        } else {
            resultCard.setVisibility(View.INVISIBLE);
        }

        ItemCategory category = new ItemCategory(item.getCategory(), 0);
        categoryText.setText(category.getName());
        // Donated invoices use icon_invoice_class_8 whatever their category.
        categoryIcon.setImageResource(donated ? R.drawable.icon_invoice_class_8 : category.getIcon());
    }

    /**
     * Numbers without a dot, and any containing ".00", are truncated to an int (12.00 → 12, 1.005
     * → 1). Other decimals get two places (1.5 → 1.50). A string that cannot be parsed yields "0".
     */
    public final String formatAmount(String price) {
        String formatPrice = "0";
        try {
            if (price.contains(".00") || !price.contains(".") || price.equals("0.0")) {
                formatPrice = String.valueOf((int) Double.parseDouble(price));
            } else if (price.contains(".")) {
                formatPrice = String.format(Locale.TAIWAN,"%.2f", Double.parseDouble(price));
            } else {
                formatPrice = String.valueOf(Integer.parseInt(price));
            }
        } catch (NumberFormatException ignored) {
        }
        return formatPrice;
    }

    /**
     * Refills the list from the "details" array, passing amount, unitPrice and quantity through
     * formatAmount, then reads invoiceTime and sellerName. The clear happens only after "details"
     * is found, so unparsable JSON, including an empty string, keeps the earlier rows. The
     * indicator ends as OK when any row exists, else ING.
     */
    public final void parseDetails(String json_data) {
        try {
            JSONObject jsonObject = new JSONObject(json_data);
            JSONArray jsonArray = jsonObject.getJSONArray("details");
            detailItems.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                AdInfo adInfo = new AdInfo();
                adInfo.note = formatAmount(jsonArray.getJSONObject(i).getString("amount"));
                adInfo.key = jsonArray.getJSONObject(i).getString("description");
                adInfo.hint = formatAmount(jsonArray.getJSONObject(i).getString("unitPrice"));
                adInfo.value = formatAmount(jsonArray.getJSONObject(i).getString("quantity"));
                detailItems.add(adInfo);
            }
            // If these keys are missing, the rows added above stay, but the header fields keep
            // their previous values.
            invoiceTime = jsonObject.getString("invoiceTime");
            sellerName = jsonObject.getString("sellerName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setVerifyStatus(detailItems.size() > 0 ? INV_VERIFY_STATUS.OK : INV_VERIFY_STATUS.ING);
    }


    /**
     * Must run after findViews, because it attaches the adapter to detailList and parseDetails
     * updates the verify icons.
     */
    public final void readIntentData() {
        Intent intent = getIntent();
        item = (Item) intent.getSerializableExtra("data");
        carrier = intent.getStringExtra("carrier");
        detailItems = new ArrayList<>();
        detailAdapter = new InvoiceDetailAdapter(this, detailItems);
        detailList.setAdapter(detailAdapter);
        parseDetails(item.getJson_string());
        detailAdapter.notifyDataSetChanged();
        // Type must be an integer string, or parseInt throws.
        invoiceType = Integer.parseInt(item.getType());
        date = item.getDate();
        // Inserts hyphens after the fourth and sixth characters, so the date needs at least eight
        // characters.
        date = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
    }

    // ****
    // * Handler functions
    // ****
    private void onBackClick(View view) {
        finish();
    }

    /**
     * Rebinds so the new category name and icon show, and sets RESULT_OK for the launching screen.
     */
    private void onCategoryUpdateFinished() {
        bindDetails();
        setResult(RESULT_OK);
    }

    /**
     * Only a successful server update is mirrored to the local record and item; on failure both
     * keep the old category.
     */
    private void onCategoryUpdated(int category, boolean success, JSONObject response) {
        if (success) {
            ((MyApplication)getApplication()).getClient().updateCategoryByInvoice(item.getInvoice(),category);
            item.setCategory(category);
            Analytics.logEvent(this,"修改分類");
            runOnUiThread(() -> onCategoryUpdateFinished());
        }
    }

    /**
     * card comes from CategoryDialog and is passed to InvoiceApi unchanged along with invoice
     * number and seller BAN.
     */
    private void onCategorySelected(int card, int category) {
        InvoiceApi.updateCategory(this, card, category,
                item.getInvoice(), item.getSellerBan(), (success, response) ->
                onCategoryUpdated(category, success, response));
    }

    /**
     * Gives CategoryDialog the current category; a choice flows through onCategorySelected to
     * onCategoryUpdated.
     */
    private void onCategoryClick(View view) {
        new CategoryDialog(item.getCategory(),1).showDialog(this, (card, category) ->
                onCategorySelected(card, category));
    }

    /**
     * Deletion happens only from the positive button; the negative button just closes the dialog.
     */
    private void onDeleteClick(View v) {
        new AlertDialog.Builder(this).setTitle("系統提示").setMessage("確定要刪除發票?")
                .setPositiveButton("確定", (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton("取消", (dialog, which) -> {
        }).show();
    }


    private void onVerifyOkClick(View v) {
        AppHelper.showToast(this,"發票資料已驗證完成");
    }

    private void onVerifyIngClick(View v) {
        AppHelper.showToast(this,"發票資料正在與財政部驗證");
    }

    /**
     * Combines the displayed seller name with item.getSellerBan() in one long toast.
     */
    private void onSellerClick(View v) {
        AppHelper.showLongToast(this,sellerText.getText().toString() +", 賣方統編: " + item.getSellerBan());
    }
    // ****
    // * Inner class
    // ****
    public class InvoiceDetailAdapter extends BaseAdapter {
        /**
         * The adapter keeps the activity's list itself, so changes to detailItems appear after
         * notifyDataSetChanged. Each row shows key as name, value as quantity and note as amount;
         * hint is not displayed.
         */
        public Context context;
        public List<AdInfo> details;

        public InvoiceDetailAdapter(Context context, List<AdInfo> details) {
            this.context = context;
            this.details = details;
        }

        @Override
        public int getCount() {
            return details.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the AdInfo.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_invoice_detail_list, parent, false);

            TextView nameText = view.findViewById(R.id.tv_name);
            TextView quantityText = view.findViewById(R.id.tv_quantity);
            TextView amountText = view.findViewById(R.id.tv_amount);

            nameText.setText(details.get(position).key);
            quantityText.setText(details.get(position).value);
            amountText.setText(details.get(position).note);

            // Tapping a name shows its full text in a toast.
            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.showToast(context,nameText.getText().toString());
                }
            });
            return view;
        }
    }
    // ****
    // * Lifecycle
    // ****
    public final void setClickListeners() {
        // Called after findViews, so every view referenced here has been looked up.
        backLayout.setOnClickListener(this::onBackClick);
        categoryLayout.setOnClickListener(this::onCategoryClick);
        deleteText.setOnClickListener(this::onDeleteClick);
        sellerText.setOnClickListener(this::onSellerClick);
        verifyIngIcon.setOnClickListener(this::onVerifyIngClick);
        verifyOkIcon.setOnClickListener(this::onVerifyOkClick);
    }

    /**
     * Besides looking up the views, it colors the toolbar with the theme's primary color and sets
     * a light 1-pixel list divider.
     */
    public final void findViews() {
        categoryIcon = findViewById(R.id.iv_category);
        editIcon = findViewById(R.id.iv_edit);
        categoryText = findViewById(R.id.tv_category);
        sellerText = findViewById(R.id.tv_seller);
        numberText = findViewById(R.id.tv_number);
        timeText = findViewById(R.id.tv_time);
        carrierText = findViewById(R.id.tv_carrier_and_rand);
        pointText = findViewById(R.id.tv_point);
        deleteText = findViewById(R.id.tv_del);
        resultText = findViewById(R.id.tv_result);
        quantityText = findViewById(R.id.tv_quantity);
        resultCard = findViewById(R.id.cv_result);
        detailList = findViewById(R.id.lv_detail);
        backLayout = findViewById(R.id.rl_back);
        categoryLayout = findViewById(R.id.rl_category);
        toolbar = findViewById(R.id.toolbar);
        verifyLayout = findViewById(R.id.cl_verify);
        verifyOkIcon = findViewById(R.id.iv_verify_ok);
        verifyIngIcon = findViewById(R.id.iv_verify_ing);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
        detailList.setDivider(new ColorDrawable(Color.parseColor("#fafafa")));
        detailList.setDividerHeight(1);
    }

    /**
     * The theme style is applied before setContentView so inflated views pick it up.
     * readIntentData must precede loadDetail and bindDetails, which read item and carrier.
     * bindDetails runs last, so the seller name set on the "****" path is already in place; query
     * callbacks rebind again later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_invoice_detail2);
        findViews();
        readIntentData();

        setClickListeners();
        markNotNew();
        loadDetail();
        bindDetails();
        Analytics.logScreenView(this,"發票明細頁面");
    }

}
