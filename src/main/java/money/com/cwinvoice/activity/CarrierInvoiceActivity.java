/*
 * Lists one carrier's invoices for one two-month lottery period, re-checks each against that
 * period's prize lists and shows the win count and total spend. The period is held as a year
 * counted from 1911 and a month that is always the even, closing month of the pair. The arrows and
 * the period label move or reset it and call loadInvoices. loadInvoices reloads the items from the
 * client, reclassifies each one through updateItemType, writes only the changed types back in one
 * batch, then refreshes the adapter and the summary. The adapter holds this same invoices list, so
 * the list is cleared and refilled in place, never replaced.
 */
package money.com.cwinvoice.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import app.adapter.InvoiceAdapter;
import app.feature.PressFeedback;
import app.feature.ThemeManager;
import app.feature.PrizeChecker;
import app.prefs.AppHelper;
import app.prefs.AppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.base.CustomLinearLayoutManager;
import money.com.cwinvoice.bean.CarrierItem;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.helper.CloudPrizeHelper;

public class CarrierInvoiceActivity extends Activity {

    public int matchedCount = 0;

    // Toolbar
    public RelativeLayout toolbar;
    public ImageView toolbarWallpaper;
    public TextView titleText;
    public RelativeLayout backButton;

    // Month navigation
    public RelativeLayout prevMonthButton;
    public RelativeLayout nextMonthButton;
    public ImageView prevArrowImage;
    public ImageView nextArrowImage;
    public TextView periodText;

    // Invoice list
    public TextView totalText;
    public TextView sumText;
    public TextView noInvoiceText;
    public RecyclerView invoiceList;

    // Data
    public MyApplication app;
    public CarrierItem carrierItem;
    public List<Item> invoices;
    /**
     * Holds only the items whose type updateItemType really changed during the current load; it is
     * cleared at the start of each load and handed to updateTypes.
     */
    public List<Item> changedItems;
    public InvoiceAdapter invoiceAdapter;
    public int month;
    public int year;
    public boolean hasSpecialPrize;
    public boolean hasMegaPrize;
    public boolean hasKiloPrize;
    public boolean hasEightHundredPrize;
    public boolean hasHundredPrize;
    public int prizeType;
    public int totalAmount = 0;
    public int totalWinnings = 0;
    public int selectedType = -1;

    // ========== CALLBACKS ==========

    private void onResetPeriodClick(View v) {
        // Same derivation as onCreate: an odd month rounds up to the even month that closes its
        // period. Example: in March 2024 Calendar.MONTH is 2, so month becomes 3 and then 4, and
        // year becomes 113.
        Calendar cal = Calendar.getInstance();
        month = cal.get(Calendar.MONTH) + 1;
        if (month % 2 == 1) month = month + 1;
        year = cal.get(Calendar.YEAR) - 1911;
        loadInvoices(false);
    }

    private void onPrevArrowClick(View v) {
        PressFeedback.flashPressState(prevArrowImage.getBackground());
        goToPreviousPeriod();
    }

    private void onNextArrowClick(View v) {
        PressFeedback.flashPressState(nextArrowImage.getBackground());
        goToNextPeriod();
    }

    private void onBackClick(View v) {
        finish();
    }

    // ========== THEME ==========

    public final void applyTheme() {
        toolbar.setBackgroundColor(
                ContextCompat.getColor(this, ThemeManager.themePrimaryRes));

        // The borderless selectable background needs API 21. On older systems the arrows keep
        // their layout background, which the arrow clicks pass to PressFeedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless, tv, true);
            prevArrowImage.setBackgroundResource(tv.resourceId);
            nextArrowImage.setBackgroundResource(tv.resourceId);
        }
    }

    // ========== PERIOD NAVIGATION ==========

    public final void goToPreviousPeriod() {
        // Steps back one period; from month 2 it wraps to month 12 of the year before, so 113/02
        // becomes 112/12.
        if (month != 2) {
            month -= 2;
        } else {
            year--;
            month = 12;
        }
        loadInvoices(true);
    }

    /**
     * The hasSpecialPrize parameter shadows the field of the same name. As loadInvoices calls it,
     * status 0 only arrives when the main list is missing and gives "9". Status 1 without the main
     * list gives "10", and status 1 with it goes on to matching.
     */
    public final Item updateItemType(Item item, int prizeType, String specialText, String megaText, String kiloText,
                                String eightHundredText, String hundredText, boolean hasSpecialPrize) {
        String type = item.getType();
        // Without the main prize list, items only get a pending or not-drawn state
        if (!hasSpecialPrize) {
            if (prizeType == 0) {
                if (!type.equals("9")) {
                    item.setType("9");
                    changedItems.add(item);
                }
                return item;
            }
            if (prizeType == 1) {
                if (!type.equals("10")) {
                    item.setType("10");
                    changedItems.add(item);
                }
                return item;
            }
        }
        String finalType = PrizeChecker.matchPrize(specialText, item.getInvoice());
        // The extra lists are consulted only when the main list gives "0" and the item's random
        // number is "0000".
        if (item.getRandom_num().equals("0000") && finalType.equals("0")) {
            // These are substring checks on the raw list text, and each later hit overwrites an
            // earlier one. An invoice found in several lists therefore ends as mega "13", then
            // kilo "12", then eight hundred "15", then hundred "14".
            if (hundredText.contains(item.getInvoice())) {
                finalType = "14";
            }
            if (eightHundredText.contains(item.getInvoice())) {
                finalType = "15";
            }
            if (kiloText.contains(item.getInvoice())) {
                finalType = "12";
            }
            if (megaText.contains(item.getInvoice())) {
                finalType = "13";
            }
        }
        if (!item.getType().equals(finalType)) {
            // An item already stored as "14" or "15" keeps that code even when this check gives
            // another one, and it is not added to changedItems.
            if (!item.getType().equals("14") && !item.getType().equals("15")) {
                item.setType(finalType);
                changedItems.add(item);
            }
        }
        return item;
    }

    public final void bindClickListeners() {
        periodText.setOnClickListener(v -> onResetPeriodClick(v));
        prevMonthButton.setOnClickListener(v -> onPrevArrowClick(v));
        nextMonthButton.setOnClickListener(v -> onNextArrowClick(v));
        backButton.setOnClickListener(v -> onBackClick(v));
    }
    public final void goToNextPeriod() {
        // Steps forward one period; from month 12 it wraps to month 2 of the next year, so 113/12
        // becomes 114/02.
        if (month != 12) {
            month = month + 2;
        } else {
            year++;
            month = 2;
        }
        loadInvoices(true);
    }

    public void loadInvoices(boolean directionLeftOrRight) {
        // invoices is null until onCreate builds it. onCreate also keeps running after finish()
        // when the carrier is missing, so the isFinishing check is what stops the null carrierItem
        // below from being used.
        if (!isFinishing() && invoices != null) {
            CloudPrizeHelper cloudPrizeHelper = CloudPrizeHelper.getInstance();
            String period = year + AppUtil.padTwoDigits(month);
            invoices.clear();
            changedItems.clear();
            invoices.addAll(app.getClient().listByPeriodAndCarrier(period,
                    carrierItem.getCarrierType(), carrierItem.getCarrierId()));

            // A missing list comes back as the "NO DATA" sentinel, which the flags below compare
            // against.
            String specialText = AppHelper.getStringPref(this, period, "NO DATA");
            String megaText = cloudPrizeHelper.getPrizeText(this, period, CloudPrizeHelper.PrizeListKind.MEGA);
            String kiloText = cloudPrizeHelper.getPrizeText(this, period, CloudPrizeHelper.PrizeListKind.KILO);
            String eightHundredText = cloudPrizeHelper.getPrizeText(this, period, CloudPrizeHelper.PrizeListKind.EIGHT_HUNDRED);
            String hundredText = cloudPrizeHelper.getPrizeText(this, period, CloudPrizeHelper.PrizeListKind.HUNDRED);
            hasSpecialPrize = !specialText.equals("NO DATA");
            hasMegaPrize = !megaText.equals("NO DATA");
            hasKiloPrize = !kiloText.equals("NO DATA");
            hasEightHundredPrize = !eightHundredText.equals("NO DATA");
            hasHundredPrize = !hundredText.equals("NO DATA");
            prizeType = AppUtil.checkPeriodStatus(period);
            // Status 0 is promoted to 1 once the main list is present. Status 1 with no list at
            // all only shows a toast and still runs the checks, which then mark items "10".
            if (prizeType == 0 && hasSpecialPrize) {
                prizeType = 1;
            } else if (prizeType == 1 && !hasSpecialPrize && !hasHundredPrize && !hasEightHundredPrize && !hasKiloPrize && !hasMegaPrize) {
                AppHelper.showToast(this, "未取得中獎清單，稍後再試");
            }

            // Shows the Gregorian year and the month pair that ends at month; year 113 and month 4
            // give "2024 年3-4月".
            periodText.setText((year + 1911) + " 年" + (month - 1) + "-" + month + "月");

            matchedCount = 0;
            totalAmount = 0;
            totalWinnings = 0;

            Item item;
            for (int i = 0; i < invoices.size(); i++) {
                item = invoices.get(i);
                // Any other status sets every item to "11" directly; these items never enter
                // changedItems, so updateTypes does not receive them.
                if (prizeType == 1 || prizeType == 0) {
                    updateItemType(item, prizeType, specialText, megaText, kiloText, eightHundredText, hundredText, hasSpecialPrize);
                } else {
                    item.setType("11");
                }

                // Codes 1 to 8 and anything above 11 count as wins, while 0, 9, 10 and 11 do not;
                // every type must parse as an int or this throws.
                if ((Integer.parseInt(item.getType()) > 0 && Integer.parseInt(item.getType()) < 9) || Integer.parseInt(item.getType()) > 11) {
                    totalWinnings += PrizeChecker.rankOf(item.getType());
                    matchedCount += 1;
                }
            }
            app.getClient().updateTypes(changedItems);
            invoiceAdapter.notifyDataSetChanged();
            updateSummary(invoices);
            invoiceList.scrollToPosition(0);

        }
    }

    public final void updateSummary(List<Item> invoices) {
        totalAmount = 0;
        for (int i = 0; i < invoices.size(); i++) {
            // totalAmount is an int, so each += truncates the running sum; amounts 12.5 and 30.7
            // give 12 and then 42. Each money string must parse as a number.
            totalAmount += Double.parseDouble(invoices.get(i).getMoney());
        }

        totalText.setText("消費總金額(共" + AppUtil.formatAmount(String.valueOf(invoices.size())) + "張發票)");
        sumText.setText("共:" + AppUtil.formatAmount(String.valueOf(totalAmount)) + "元");
        noInvoiceText.setVisibility(invoices.size() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_carrier_invoice);

        toolbar = findViewById(R.id.toolbar);
        toolbarWallpaper = findViewById(R.id.iv_toolbar_wallpaper);
        titleText = findViewById(R.id.tv_title);
        backButton = findViewById(R.id.rl_back);
        nextMonthButton = findViewById(R.id.rl_right);
        prevMonthButton = findViewById(R.id.rl_left);
        nextArrowImage = findViewById(R.id.iv_right_arrow);
        prevArrowImage = findViewById(R.id.iv_left_arrow);
        periodText = findViewById(R.id.tv_my_invoice_period);
        totalText = findViewById(R.id.tv_my_invoice_total);
        noInvoiceText = findViewById(R.id.tv_no_invoice);
        invoiceList = findViewById(R.id.lv_invoice);
        sumText = findViewById(R.id.tv_sum);

        applyTheme();

        app = (MyApplication) getApplication();
        carrierItem = (CarrierItem) getIntent().getExtras().getSerializable("CarrierItem");
        invoices = new ArrayList<Item>();
        changedItems = new ArrayList<Item>();

        // finish() does not end onCreate: the lines below still run, and loadInvoices relies on
        // isFinishing to skip the query.
        if (carrierItem == null) {
            finish();
        }

        if (carrierItem != null) {
            titleText.setText(carrierItem.getCarrierName());
        }

        invoiceAdapter = new InvoiceAdapter(this, invoices);
        invoiceList.setLayoutManager(new CustomLinearLayoutManager(this));
        invoiceList.setAdapter(invoiceAdapter);

        Calendar cal = Calendar.getInstance();
        month = cal.get(Calendar.MONTH) + 1;
        if (month % 2 == 1) month = month + 1;
        year = cal.get(Calendar.YEAR) - 1911;

        periodText.setText((year + 1911) + " 年" + (month - 1) + "-" + month + "月");
        totalText.setText("");

        bindClickListeners();
        loadInvoices(false);
    }
}
