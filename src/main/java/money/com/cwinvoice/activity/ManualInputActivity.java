/*
 * Screen for typing in an invoice's two-character prefix, eight-character number, optional
 * four-character random code and date, then storing the invoice and checking it against the prize
 * numbers saved for its period. With a random code, saving looks the invoice up online, builds a
 * raw code string from the reply and uploads it for points; it then stores the item and shows the
 * prize result. Without a random code, it asks for an amount and memo and stores the item locally
 * with a "****" placeholder. The date picker, the save path and the raw-code builder all share the
 * year, month, day and period fields, and each save click recomputes date, displayDate and
 * invoiceNumber before validation. Network callbacks switch back to the UI thread for dialogs,
 * clearing the inputs and showing the prize, and a single progress dialog is created lazily and
 * set to null on dismiss.
 */
package money.com.cwinvoice.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.receiver.MessageReceiver;
import app.prefs.StringCipher;
import app.prefs.AppUtil;
import app.prefs.Analytics;
import app.prefs.AppHelper;
import app.ui.ThemedDatePickerDialog;

import app.feature.PrizeResources;
import app.feature.SoundEffectPlayer;
import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.feature.DialogUtils;
import app.feature.EinvoiceApi;
import app.feature.UserSession;
import app.feature.PrizeChecker;

import org.apache.commons.lang3.StringUtils;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.Item;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;

public class ManualInputActivity extends AppCompatActivity {

    public final String simpleClassName = getClass().getSimpleName();

    public RelativeLayout toolbar;
    public ImageView toolbarWallpaper;
    public RelativeLayout mainLayout;
    public ImageView backButton;
    public TextView dateText;
    public EditText charEdit;
    public EditText numberEdit;
    public EditText randomEdit;
    public RelativeLayout saveLayout;
    public TextView saveText;

    public ThemedDatePickerDialog datePickerDialog;
    public SoundEffectPlayer soundPlayer;
    /**
     * month is zero-based as returned by Calendar, so each formatted date adds 1 to it.
     */
    public int year, month, day;
    /**
     * date is yyyyMMdd and displayDate is yyyy/MM/dd; period is the Minguo year plus the even
     * month that closes the two-month period, e.g. "11304" for March or April 2024.
     */
    public String date, displayDate, period;
    /**
     * randomNumber is set only by validateInputs: either the four typed characters or the "****"
     * placeholder.
     */
    public String invoiceNumber, randomNumber;
    /**
     * Built by onFinanceResult and read by submitRawData, so the upload always sends the most
     * recently built string.
     */
    public String rawData = "";
    /**
     * Set to null after each dismiss so showProgress creates a new dialog next time.
     */
    public ProgressDialog progressDialog;
    public RelativeLayout randomRow;
    public RelativeLayout charRow;
    public RelativeLayout numberRow;
    public RelativeLayout dateRow;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public MessageReceiver achievementReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme style is applied before setContentView so the inflated views pick it up.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_input);
        bindViews();
        // initDate must run before refreshDateText and setListeners, because both read year, month
        // and day and the date picker is created with them.
        initDate();
        refreshDateText();
        setListeners();
        registerAchievementReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (soundPlayer != null) soundPlayer.release();
        // The null check covers the case where onCreate failed before the receiver was registered.
        if (achievementReceiver != null) unregisterReceiver(achievementReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(this, "手動輸入頁面");
        // The check runs on every resume, so coming back from the settings screen without a
        // connection shows the dialog again.
        if (!AppHelper.isNetworkConnected(this)) {
            showNoNetworkDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is closed when the screen is no longer visible, so a pending lookup can't
        // leave it attached.
        dismissProgressOnUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 700 passes its result back and closes this screen; the settings screen
        // is started with 168, so returning from it leaves this screen open.
        if (requestCode == 700) {
            setResult(resultCode);
            finish();
        }
    }

    public final void bindViews() {
        toolbar         = (RelativeLayout) findViewById(R.id.toolbar);
        toolbarWallpaper = (ImageView) findViewById(R.id.iv_toolbar_wallpaper);
        mainLayout      = (RelativeLayout) findViewById(R.id.rl_main);
        backButton      = (ImageView) findViewById(R.id.iv_back);
        dateRow         = (RelativeLayout) findViewById(R.id.rl_date);
        dateText        = (TextView) findViewById(R.id.tv_date);
        charRow         = (RelativeLayout) findViewById(R.id.rl_char);
        charEdit        = (EditText) findViewById(R.id.edit_char);
        numberRow       = (RelativeLayout) findViewById(R.id.rl_number);
        numberEdit      = (EditText) findViewById(R.id.edit_number);
        randomRow       = (RelativeLayout) findViewById(R.id.rl_random_number);
        randomEdit      = (EditText) findViewById(R.id.edit_random_number);
        saveLayout      = (RelativeLayout) findViewById(R.id.rl_save);
        saveText        = (TextView) findViewById(R.id.tv_save);
    }

    /**
     * Wires the inputs into a chain: the prefix advances to the number at 2 characters, the number
     * advances to the random code at 8, and finishing the random code hides the keyboard.
     */
    public final void setListeners() {
        mainLayout.setOnClickListener(dismissInputListener);

        backButton.setOnClickListener(this::onBackClick);

        // The picker opens on the date set by initDate; later picks update year, month and day
        // through onDatePicked.
        datePickerDialog = new ThemedDatePickerDialog(
                this,
                (view, y, m, d) -> onDatePicked(view, y, m, d),
                year, month, day);

        dateRow.setOnClickListener(this::onDateRowClick);

        // When the field loses focus, it upper-cases its text, e.g. "ab" becomes "AB"; an empty
        // field is left unchanged.
        charEdit.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                EditText editText = (EditText) view;
                if (editText != null && !editText.getText().toString().isEmpty()) {
                    String upperCase = editText.getText().toString().toUpperCase();
                    editText.setText(upperCase);
                }
            }
        });
        charEdit.setOnEditorActionListener((v, actionId, event) -> onCharEditorAction(v, actionId, event));
        charEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length check runs on every change, so pasting exactly two characters also
                // moves focus forward.
                if (s.length() == 2) numberEdit.requestFocus();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        numberEdit.setOnEditorActionListener((v, actionId, event) -> onNumberEditorAction(v, actionId, event));
        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Eight characters is the same minimum that validateInputs requires for the
                // number.
                if (s.length() == 8) randomEdit.requestFocus();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        randomEdit.setOnEditorActionListener((v, actionId, event) -> onRandomEditorAction(v, actionId, event));

        saveLayout.setOnClickListener(this::onSaveClick);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onDateRowClick(View v) {
        hideKeyboard();
        datePickerDialog.show();
    }

    private void onDatePicked(DatePicker datePicker, int y, int month, int d) {
        // month is zero-based, so an even value means the first month of a period: March gives 2,
        // which maps to month 4.
        boolean isFirstBimester = (month % 2 == 0);
        dateText.setText(y + "-" + AppUtil.padTwoDigits(month + 1) + "-" + AppUtil.padTwoDigits(d));
        // Period is the Minguo year followed by the even month closing the two-month period
        period = (y - 1911) + AppUtil.padTwoDigits(isFirstBimester ? month + 2 : month + 1);
        this.year = y;
        this.month = month;
        this.day = d;
        // This local date shadows the field; the field is only recomputed from year, month and day
        // when save is clicked.
        String date = year + AppUtil.padTwoDigits(this.month + 1) + AppUtil.padTwoDigits(this.day);
        // On the last day of an even month, the user is asked whether the invoice belongs to the
        // following period instead.
        if (AppUtil.isEvenMonthEndDay(date)) {
            Item periodItem = new Item();
            periodItem.setDate(date);
            periodItem.setPeriod(period);
            DialogUtils.showPeriodSelectDialog(this, periodItem, confirmed -> onPeriodConfirmed(confirmed));
        }
        charEdit.requestFocus();
    }

    private void onPeriodConfirmed(boolean nextPeriod) {
        // Only a confirmed choice moves the period forward; otherwise the period computed from the
        // picked date is kept.
        if (nextPeriod) period = AppUtil.getNextPeriod(period);
    }

    private boolean onCharEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL is the value reported for the hardware Enter key, so pressing Enter in the
        // prefix field moves on to the number.
        if (actionId == EditorInfo.IME_NULL) {
            numberEdit.requestFocus();
            return true;
        }
        return false;
    }

    private boolean onNumberEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Next action is handled; any other action falls through to the default keyboard
        // behaviour.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            randomEdit.requestFocus();
            return true;
        }
        return false;
    }

    private boolean onRandomEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both Next and Done end input, because the random code is the last field.
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
            randomEdit.clearFocus();
            hideKeyboard();
            return true;
        }
        return false;
    }

    private void onSaveClick(View v) {
        // Repeated fast taps are ignored so one invoice is not submitted twice.
        if (AppHelper.isShortTapDebounced()) return;
        Analytics.logEvent(this, "儲存再記一筆");
        // These are derived from the current picker fields on each click, so a changed date
        // applies to this save.
        date = year + AppUtil.padTwoDigits(month + 1) + AppUtil.padTwoDigits(day);
        displayDate = year + "/" + AppUtil.padTwoDigits(month + 1) + "/" + AppUtil.padTwoDigits(day);
        invoiceNumber = charEdit.getText().toString() + numberEdit.getText().toString();
        // Results 0 and -1 both show the same format toast; focus has already been moved to the
        // faulty field.
        int result = validateInputs();
        if (result == 1) {
            validateAndFetch();
        } else if (result == 2) {
            saveEnteredItem();
        } else {
            AppHelper.showToast(this, "請檢查欄位格式長度是否正確");
        }
    }

    /**
     * Runs as the upload callback; the finally block clears the inputs and closes the progress
     * dialog whether the upload succeeded, failed or threw.
     */
    private void onInvoiceFetched(Item item, boolean isSuccess, JSONObject res) {
        try {
            if (isSuccess) {
                String invoice = res.getString("invNum");
                String period  = res.getString("invPeriod");
                // The seller name is picked in order: the parent nickname, then the parent name,
                // then the seller name, each used only if the earlier ones are empty.
                String seller  = res.getString("sellerParentNickname").isEmpty() ?
                                 res.getString(res.getString("sellerParentName").isEmpty() ?
                                               "sellerName" : "sellerParentName") :
                                 res.getString("sellerParentNickname");
                int point      = res.getInt("point");
                int isToday    = res.optInt("is_today", 0);
                boolean isLogin = UserSession.isLoggedIn(this);

                item.setSellerName(seller);
                item.setPoint(String.valueOf(point));
                item.setCreateTime(String.valueOf(System.currentTimeMillis()));
                // A stored copy that has the "****" placeholder is deleted first, so
                // insertIfAbsent can store the looked-up item in its place.
                if ("****".equals(((MyApplication) getApplication()).getClient().findByInvoice(item.getInvoice(), item.getPeriod()).getRandom_num())) {
                    ((MyApplication) getApplication()).getClient().deleteInvoice(item.getInvoice(), item.getPeriod());
                }
                ((MyApplication) getApplication()).getClient().insertIfAbsent(item);
                // The daily achievement is claimed only for a logged-in user when the server marks
                // the upload with is_today = 1.
                if (isLogin && isToday == 1) reportAchievement();
                // is_exist decides whether the upload counts as a new invoice or as a duplicate.
                updateInvoiceCount(res.getString("is_exist").equals("1"), point);

                Item fetchedItem = new Item();
                fetchedItem.setInvoice(invoice);
                fetchedItem.setPeriod(period);
                // The prize check uses the invoice and period returned by the server, not the
                // typed ones.
                runOnUiThread(() -> handleFetchedItem(fetchedItem));
            } else {
                // The server's reason when it gives one, e.g. 請先登入.
                AppHelper.showMessageIfActive(this, res != null && res.has("message") ? res.getString("message") : "上傳失敗，請稍後再試。");
            }
            // Adds a short pause before the finally block clears the inputs and dismisses the
            // dialog.
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        } finally {
            resetInputs();
            dismissProgressOnUi();
        }
    }

    private void handleFetchedItem(Item item) {
        processItem(item);
    }

    public final void resetInputs() {
        runOnUiThread(() -> clearInputs());
    }

    private void clearInputs() {
        charEdit.setText("");
        numberEdit.setText("");
        randomEdit.setText("");
        randomEdit.clearFocus();
    }

    public final void dismissProgressOnUi() {
        runOnUiThread(() -> dismissProgress());
    }

    public final void processItem(Item item) {
        // The stored prize numbers for the period are looked up by the period string; "NO DATA"
        // means none have been saved.
        String prize = AppHelper.getPrefString(this, item.getPeriod(), "NO DATA");
        String special = "";

        // Status -1 marks the invoice as expired with code "11"; because the status is then
        // neither 0 nor 1, the NO DATA branch below cannot override it.
        if (AppUtil.checkPeriodStatus(item.getPeriod()) == -1) {
            special = "11";
            showPrizeToast("11");
        }

        // With no prize numbers, status 0 gives "9" (not yet drawn) and status 1 gives "10" (no
        // prize numbers found).
        if (prize.equalsIgnoreCase("NO DATA")) {
            if (AppUtil.checkPeriodStatus(item.getPeriod()) == 0) {
                special = "9";
                showPrizeToast("9");
            } else if (AppUtil.checkPeriodStatus(item.getPeriod()) == 1) {
                special = "10";
                showPrizeToast("10");
            }
        }

        // A special code is stored as the item's type and its toast has already been shown, so
        // prize matching is skipped.
        if (!special.isEmpty()) {
            playPrizeSound(special);
            ((MyApplication) getApplication()).getClient().updateType(item, special);
            return;
        }

        // The code from matchPrize is both stored as the item's type and used to pick the toast
        // and the sound.
        String code = PrizeChecker.matchPrize(prize, item.getInvoice());
        playPrizeSound(code);
        ((MyApplication) getApplication()).getClient().updateType(item, code);

        // The prize toast is delayed by 2000 ms, giving the sound time to play first.
        new Handler().postDelayed(() -> showPrizeResult(code), 2000);
    }

    /**
     * Plays only when AppUtil.shouldPlaySound returns false.
     */
    public final void playPrizeSound(String code) {
        if (!AppUtil.shouldPlaySound(this)) {
            soundPlayer.playPrizeSound(code);
        }
    }

    private void showPrizeResult(String code) {
        showPrizeToast(code);
    }

    public void fetchInvoice() {
        EinvoiceApi.queryInvoiceDetail(this, invoiceNumber, displayDate, randomNumber, "", period,
                (success, result) -> onFinanceResult(success, result));
    }

    /**
     * Handles the online lookup. A reply without invPeriod is treated as "not found yet", while a
     * failed request is treated as a system error.
     */
    private void onFinanceResult(boolean isSuccess, JSONObject res) {
        try {
            if (isSuccess) {
                if (res.has("invPeriod")) {
                    Analytics.logEvent(this, "手動財政部成功");
                    Item item = new Item();
                    item.setRandom_num(randomNumber);
                    item.setDate(date);
                    item.setPeriod(period);
                    item.setInvoice(invoiceNumber);
                    JSONArray details = res.getJSONArray("details");
                    // Each detail amount is truncated before summing: "12.5" and "3.7" add up to
                    // 12 + 3 = 15.
                    Integer totalMoney = 0;
                    for (int i = 0; i < details.length(); ++i) {
                        double amount = Double.parseDouble(details.getJSONObject(i).getString("amount"));
                        totalMoney += (int) amount;
                    }
                    item.setMoney(totalMoney + "");
                    item.setJson_string(res.toString());
                    item.setSellerBan(res.getString("sellerBan"));
                    // Invoice, Minguo date, random code, hex amount padded to 8 and seller ID
                    rawData = new StringBuffer(item.getInvoice())
                            .append((year-1911) + AppUtil.padTwoDigits(month + 1) + AppUtil.padTwoDigits(day))
                            .append(item.getRandom_num())
                            .append("00000000")
                            .append(StringUtils.leftPad(Integer.toHexString(Integer.parseInt(String.valueOf((int) (Math.round(Double.parseDouble(item.getMoney())))))), 8, "0"))
                            .append("00000000")
                            .append(res.getString("sellerBan"))
                            .append("************************")
                            .toString();
                    // For example, an invoice AB12345678 dated 2024-03-15 with code 1234, total
                    // 255 and seller 12345678 gives AB12345678 + 1130315 + 1234 + 00000000 +
                    // 000000ff + 00000000 + 12345678 followed by 24 asterisks.
                    item.setRaw(rawData);
                    showProgressAsync("", "正在取得點數...");
                    // The upload only starts for a non-empty raw string; the progress dialog stays
                    // open until onInvoiceFetched closes it.
                    if (!AppHelper.isEmpty(rawData)) {
                        submitRawData(item);
                    }
                } else {
                    Analytics.logEvent(this, "手動財政部失敗");
                    dismissProgressOnUi();
                    AppHelper.showLongMessageIfActive(this, "未能成功從財政部取得資訊,\n請確認發票資訊是否正確.\n\n或是店家還沒上傳資料\n(最晚於發票開立48小時後可查詢)");
                }
            } else {
                Analytics.logEvent(this, "手動財政部失敗");
                AppHelper.showMessageIfActive(this, "財政部系統異常，請稍後再試。");
                dismissProgressOnUi();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            Analytics.logEvent(this, "手動財政部失敗");
            // A reply that has invPeriod but no details gets the random-code message; every other
            // failure gets the general lookup message.
            if (!isSuccess || res == null || !res.has("invPeriod") || res.has("details")) {
                AppHelper.showLongMessageIfActive(this, "未能成功從財政部取得資訊,\n請確認發票資訊是否正確.\n\n或是店家還沒上傳資料\n(最晚於發票開立48小時後可查詢)");
            } else {
                AppHelper.showLongMessageIfActive(this, "隨機碼輸入錯誤,\n請確認發票資訊是否正確.");
            }
            dismissProgressOnUi();
        }
    }

    public final void submitRawData(Item item) {
        EinvoiceApi.uploadRawCode(this, rawData,
                (success, result) -> onInvoiceFetched(item, success, result));
    }

    /**
     * Codes 0, 9, 10 and 11 show fixed texts; any other code shows a congratulation with the prize
     * amount from PrizeChecker.rankOf.
     */
    public final void showPrizeToast(String code) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The leading two spaces leave room for the icon: the first character is replaced by the
        // image.
        ssb.append((code.equals("0") || code.equals("9") || code.equals("10") || code.equals("11")) ?
                "  " + (code.equals("0") ? "這張沒中！" : (code.equals("9") ? "此張發票尚未開獎" : (code.equals("10") ? "無法對獎(查無獎號)" : "發票已過期，無法對獎"))) :
                "  恭喜您中" + PrizeChecker.rankOf(code) + "元 !");
        // The icon is drawn at three quarters of its natural size.
        Drawable drawable = ContextCompat.getDrawable(this, PrizeResources.getStateIconRes(code));
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth()*3/4, drawable.getIntrinsicHeight()*3/4);
        // The icon covers character 0, and the text from character 1 to the end is enlarged 1.5
        // times.
        ssb.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(1.5f), 1, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // On this one device model at API 25, an analytics event is logged instead of showing the
        // toast.
        if (Build.MODEL.equalsIgnoreCase("CPH1707") && Build.VERSION.SDK_INT == 25) {
            Analytics.logEvent(this, "OPPO R11 user 使用手動輸入");
        } else {
            Toast.makeText(this, ssb, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The keyboard is hidden before the fields lose focus, because hideKeyboard needs a focused
     * view to get the window token.
     */
    public final void validateAndFetch() {
        hideKeyboard();
        numberEdit.clearFocus();
        charEdit.clearFocus();
        randomEdit.clearFocus();

        Item item = new Item();
        item.setInvoice(invoiceNumber);
        item.setPeriod(period);

        // Duplicates are matched on invoice number and period together.
        boolean isInvoiceExist = ((MyApplication) getApplication()).getClient()
                .existsItem(item);

        if (isInvoiceExist) {
            Item oldItem = ((MyApplication) getApplication()).getClient()
                    .findByInvoice(item.getInvoice(), item.getPeriod());
            // A stored copy with the "****" placeholder, which was saved without a random code,
            // counts as not entered, so the online lookup proceeds. onInvoiceFetched replaces it
            // once the lookup and upload succeed; a failed one keeps it.
            if (oldItem.getRandom_num().equals("****")) {
                isInvoiceExist = false;
            }
        }

        // The progress dialog opened here is closed by the lookup or upload callbacks.
        if (!isInvoiceExist) {
            showProgressAsync("", "正在取得發票資訊...");
            fetchInvoice();
        } else {
            AppHelper.showMessageIfActive(this, "此張發票已被輸入過");
            resetInputs();
        }
    }

    /**
     * This path handles invoices without a random code: a duplicate is rejected, otherwise the
     * user is asked for an amount and memo.
     */
    public final void saveEnteredItem() {
        numberEdit.clearFocus();
        charEdit.clearFocus();
        randomEdit.clearFocus();

        Item item = new Item();
        item.setInvoice(invoiceNumber);
        item.setPeriod(period);

        // For a duplicate, the inputs are cleared and the message appears after 500 ms, once the
        // keyboard has been hidden.
        if (((MyApplication) getApplication()).getClient()
                .existsItem(item)) {
            resetInputs();
            hideKeyboard();
            new Handler().postDelayed(() -> showDuplicateInvoice(), 500);
        } else {
            // The item is only stored after the dialog returns an amount, through
            // saveManualAmount.
            DialogUtils.showAddTraditionalInvoiceDialog(this, (amount, memo) -> saveManualAmount(item, amount, memo));
        }
    }

    /**
     * Claims the daily achievement with the stored access token, encrypted by
     * StringCipher.encryptAes; the callback ignores the result.
     */
    public final void reportAchievement() {
        InvoiceApi.claimBonus(this, "G4E3", true,
                StringCipher.encryptAes(
                        "JW9jbhUFrviQzM7xlELEVf4h9lFX5Q",
                        AppHelper.getPrefString(ManualInputActivity.this, "keyCWC_access_token", "")),
                "daily_achieves_scan", 0, (s, t) -> {});
    }

    private void showDuplicateInvoice() {
        AppHelper.showLongMessageIfActive(this, "此張發票已被輸入過");
    }

    private void saveManualAmount(Item item, int amount, String memo) {
        saveAmountItem(item, String.valueOf(amount), memo);
    }

    /**
     * The item keeps the "****" random code from validateInputs and earns 0 points.
     */
    public final void saveAmountItem(Item item, String amount, String memo) {
        item.setRandom_num(randomNumber);
        item.setDate(date);
        item.setPoint("0");
        try {
            // An amount of 0 or less is ignored: nothing is stored and the inputs stay filled in;
            // text that isn't a number shows an error after 750 ms.
            if (Integer.parseInt(amount) > 0) {
                item.setMoney(amount);
                item.setRemark(memo);
                item.setCreateTime(String.valueOf(System.currentTimeMillis()));
                ((MyApplication) getApplication()).getClient().insertIfAbsent(item);
                Analytics.logEvent(this, "手動輸入傳統發票");
                processItem(item);
                resetInputs();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            new Handler().postDelayed(() -> showInvalidAmount(), 750);
        }
    }

    private void showInvalidAmount() {
        AppHelper.showMessageIfActive(this, "請輸入正確金額");
    }

    /**
     * The save button is themed before the current date is shown in the yyyy-MM-dd format.
     */
    public final void refreshDateText() {
        applyThemeButton();
        String d = year + "-" + AppUtil.padTwoDigits(month + 1) + "-" + AppUtil.padTwoDigits(day);
        dateText.setText(d);
    }

    /**
     * A theme index not listed here leaves the layout's default save button background.
     */
    public final void applyThemeButton() {
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
        int theme = ThemeManager.themeIndex;
        if (theme == 0) {
            saveLayout.setBackgroundResource(R.drawable.rounded_border_button_input_save_blue);
        } else if (theme == 1) {
            saveLayout.setBackgroundResource(R.drawable.rounded_border_button_input_save_pink);
        } else if (theme == 2) {
            saveLayout.setBackgroundResource(R.drawable.rounded_border_button_input_save_green);
        } else if (theme == -3) {
            saveLayout.setBackgroundResource(R.drawable.rounded_border_button_input_save_special);
        } else if (theme == -4) {
            saveLayout.setBackgroundResource(R.drawable.rounded_border_button_input_save_christmas);
        } else if (theme == -5) {
            saveLayout.setBackgroundResource(R.drawable.rounded_border_button_input_save_newyear);
        }
    }

    public final void registerAchievementReceiver() {
        achievementReceiver = new MessageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("money.com.cwinvoice.ACHIEVEMENT");
        registerReceiver(achievementReceiver, filter);
    }

    /**
     * Points are added and the invoice count goes up only for a new invoice that earned points,
     * e.g. stored points 30 + 5 gives 35 and a count of 4 becomes 5.
     */
    public final void updateInvoiceCount(boolean isExist, int point) {
        int invoice = AppHelper.getPrefInt(this, "invoice", 0);
        int points  = AppHelper.getPrefInt(this, "point", 0) + point;
        // A new invoice with 0 points changes no count and shows no message.
        if (point > 0 && !isExist) {
            invoice++;
            AppHelper.putPref(ManualInputActivity.this, "invoice", invoice);
            AppHelper.putPref(ManualInputActivity.this, "point", points);
            AppHelper.showMessageIfActive(ManualInputActivity.this, "發票上傳成功！");
        } else if (isExist) {
            AppHelper.showMessageIfActive(ManualInputActivity.this, "此張發票已被輸入過");
        }
    }

    public final void initDate() {
        // soundPlayer stays null for the first 1000 ms after onCreate. onDestroy checks for null
        // for that reason.
        new Handler().postDelayed(() -> initSoundPlayer(), 1000);
        Calendar calendar = Calendar.getInstance();
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        // The period uses the same zero-based month rule as onDatePicked: April (month 3, odd)
        // gives month+1, so "11304" in 2024.
        this.period  = (year - 1911) + AppUtil.padTwoDigits((month % 2 != 0) ? month + 1 : month + 2);
        displayDate  = year + "/" + AppUtil.padTwoDigits(month + 1) + "/" + AppUtil.padTwoDigits(day);
    }

    private void initSoundPlayer() {
        // A screen already destroyed would never release it.
        if (isDestroyed()) return;
        // The player is created after a 1000 ms delay.
        soundPlayer = new SoundEffectPlayer(this, 2);
    }

    public final void showNoNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("無網路連線");
        builder.setMessage("須連接網路才可以使用輸入電子發票功能並獲得點數");
        builder.setPositiveButton("前往設定", (dialog, which) -> openSettings(dialog, which));
        builder.setNegativeButton("關閉", (d, w) -> d.dismiss());
        builder.create().show();
    }

    private void openSettings(DialogInterface dialog, int which) {
        // Request code 168 is not handled in onActivityResult, so returning from settings does not
        // close this screen.
        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 168);
        dialog.dismiss();
    }

    /**
     * Does nothing if no view has focus.
     */
    public final void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Creates the dialog the first time; if it already exists it updates the text only while it is
     * showing, and does nothing when it exists but is hidden.
     */
    private void showProgress(CharSequence title, CharSequence message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, title, message, true);
            progressDialog.setCancelable(false);
        } else if (progressDialog.isShowing()) {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
        }
    }

    public final void showProgressAsync(CharSequence title, CharSequence message) {
        runOnUiThread(() -> showProgress(title, message));
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Setting it to null lets showProgress create a new dialog for the next request.
            progressDialog = null;
        }
    }

    /**
     * Tapping the background hides the keyboard and removes focus from all three fields.
     */
    public final View.OnClickListener dismissInputListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            numberEdit.clearFocus();
            charEdit.clearFocus();
            randomEdit.clearFocus();
        }
    };

    // Returns 0 for a short field, -1 for a bad random code, 1 with a random code, 2 without one
    public final int validateInputs() {
        int charLength   = charEdit.getText().toString().length();
        int numberLength = numberEdit.getText().toString().length();
        int randomLength = randomEdit.getText().toString().length();

        if (charLength < 2) {
            charEdit.requestFocus();
            return 0;
        } else if (numberLength < 8) {
            numberEdit.requestFocus();
            return 0;
        } else if (randomLength != 4 && randomLength > 0) {
            randomEdit.requestFocus();
            return -1;
        } else if (randomLength == 0) {
            randomNumber = "****";
            return 2;
        } else {
            randomNumber = randomEdit.getText().toString();
            return 1;
        }
    }
}
