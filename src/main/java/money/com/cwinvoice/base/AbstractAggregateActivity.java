/*
 * Base screen for a step-by-step carrier aggregation flow. Subclasses set it up through the
 * account name, the carrier type to filter on, and an optional next activity. onCreate applies the
 * theme, inflates and binds the layout, collects the carriers of the filtered type that are
 * already aggregated, and then wires the buttons. The refresh button loads carriers from the
 * server. When more carriers of that type come back than were known as aggregated, it updates and
 * saves the local list and sets hasChanged. Leaving through the back button, the back key or the
 * confirm button returns RESULT_OK only when hasChanged is set.
 */
package money.com.cwinvoice.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.feature.DialogUtils;
import app.feature.ThemeManager;
import app.invoice.CarrierManager;
import app.invoice.task.CarrierLoadTask;
import app.text.span.WeakDrawableSpan;
import app.ui.base.NfcCardActivity;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.CarrierItem;
import money.com.cwinvoice.helper.CarrierHelper;

public abstract class AbstractAggregateActivity extends Activity {
    public final static String TAG = AbstractAggregateActivity.class.getSimpleName();

    // UI 元件
    @BindView(R.id.toolbar)
    public RelativeLayout toolbar;
    @BindView(R.id.rl_back)
    public RelativeLayout rl_back;
    @BindView(R.id.ll_steps)
    public LinearLayout ll_steps;
    @BindView(R.id.iv_refresh)
    public ImageView iv_refresh;
    @BindView(R.id.btn_ok)
    public Button btn_ok;
    @BindView(R.id.tv_title)
    public TextView tv_title;
    @BindView(R.id.tv_subtitle)
    public TextView tv_subtitle;
    @BindView(R.id.rl_main)
    public RelativeLayout rl_main;
    // Async Task
    public CarrierLoadTask syncTask;
    // Variable
    public List<CarrierItem> carriers;
    /**
     * Carriers of the filter type that were marked aggregated at creation. Its size is the
     * baseline a refresh compares against, and a refresh that finds a change appends to it.
     */
    public List<CarrierItem> aggregatedCarriers;
    /**
     * Set only by a refresh that took the success path. The back and confirm paths read it to
     * decide whether to return RESULT_OK.
     */
    public boolean hasChanged;

    public int getLayoutResId() { return R.layout.activity_aggregate; }

    public abstract String getAccountName();
    /**
     * Compared with equals against each carrier's type in onCreate, in the refresh callback and in
     * removeUnlinkedCarrier.
     */
    public abstract String getCarrierTypeFilter();
    /**
     * Returning null makes the confirm button simply finish instead of opening a next step.
     */
    public abstract Class<? extends NfcCardActivity> getNextActivityClass();

    /**
     * 建立 Step
     */
    public void createStepViews(TextView[] stepContent) {
        //步驟
        for (int i = 0; i < stepContent.length; i++) {
            // Inflates one row per array slot into ll_steps and stores that row's content TextView
            // in the slot, so callers pass an array sized to the step count and set texts
            // afterwards. Inflating with a null parent drops the root's layout_ attributes.
            View v = LayoutInflater.from(this).inflate(R.layout.cell_aggregate_step, null);
            ll_steps.addView(v);
            stepContent[i] = v.findViewById(R.id.tv_content);
            TextView tv_step = v.findViewById(R.id.tv_step);
            tv_step.setText(String.valueOf(i + 1));
            // 灰色線條
            if (i == 0) {
                // The first row hides its upper connector and the last row its lower one. With a
                // single step only the upper connector is hidden, because the else-if is skipped
                // for index 0.
                v.findViewById(R.id.stick_top).setVisibility(View.INVISIBLE);
            } else if (i == stepContent.length - 1) {
                v.findViewById(R.id.stick_bottom).setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setAccountTitle(String accountName) {
        tv_title.setText("歸戶" + accountName);
        tv_subtitle.setText(accountName + "歸戶流程");
    }

    public void setTextView(TextView textView, String msg) {
        textView.setText(msg);
    }

    /**
     * Underlines and colors the characters from s up to but not including e, and makes them open
     * url with ACTION_VIEW. s and e must lie within msg. If no app can handle the URL, the
     * ActivityNotFoundException is only printed.
     */
    public void setLinkText(TextView textView, String msg, int s, int e, final String url) {
        SpannableString linkText = new SpannableString(msg);
        linkText.setSpan(new UnderlineSpan(), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.colorPrimary)), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(linkText);
        // LinkMovementMethod routes taps to the ClickableSpan. Without it the link is drawn but
        // does nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setIconSpan(TextView textView, String msg, int s) {
        SpannableString linkText = new SpannableString(msg);
        // The character at index s is drawn as the refresh icon, so msg needs a placeholder
        // character there and s must be less than msg's length.
        linkText.setSpan(new WeakDrawableSpan(this, R.drawable.nav_icon_refresh_green), s, s + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(linkText);
        textView.setLineSpacing(0,1.1f);
    }

    public void setLinkAndHelpText(TextView textView, String msg, int s, int e, final String url, final View.OnClickListener listener) {
        // Two spaces are appended. The first, at index msg.length(), carries the help icon and its
        // click handler, and the second leaves a gap after it. For a 10-character msg, the icon
        // sits at index 10 of a 12-character text, while s and e still point into the msg portion.
        SpannableString linkText = new SpannableString(msg + "  ");
        linkText.setSpan(new WeakDrawableSpan(this, R.drawable.aggregate_helper), msg.length(), msg.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // With a null listener, tapping the icon does nothing.
                if (listener != null) {
                    listener.onClick(widget);
                }
            }
        }, msg.length(), msg.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setSpan(new UnderlineSpan(), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.colorPrimary)), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(linkText);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setHelpLinkText(TextView textView, String msg, final View.OnClickListener listener) {
        // Same icon-and-handler layout as setLinkAndHelpText, but without a URL link.
        SpannableString linkText = new SpannableString(msg + "  ");
        linkText.setSpan(new WeakDrawableSpan(this, R.drawable.aggregate_helper), msg.length(), msg.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (listener != null) {
                    listener.onClick(widget);
                }
            }
        }, msg.length(), msg.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(linkText);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void bindClickListeners() {
        // 同步
        iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override            public void onClick(View view) {
                // A new task is built on each tap, since an AsyncTask instance can be executed
                // only once. The fixed code string and the carrier id and key from CarrierManager
                // are passed through unchanged.
                syncTask = new CarrierLoadTask(AbstractAggregateActivity.this, "3J0002", CarrierManager.getInstance().getCarrierId(), CarrierManager.getInstance().getCarrierKey());
                syncTask.setListener(new CarrierLoadTask.CarriersListener() {
                    @Override
                    public void onCarriersLoaded(boolean success, List<CarrierItem> loadedCarriers) {
                        // On failure no dialog is shown and no state changes.
                        if (!success) {
                            return;
                        }
                        // 統計Server回來的List中載具類別的數量。
                        List<CarrierItem> newList = new ArrayList<>();
                        for (int i = 0; i < loadedCarriers.size(); i++) {
                            String carrierType = loadedCarriers.get(i).getCarrierType();
                            // Each loaded carrier's type must be non-null, because equals is
                            // called on it.
                            if (carrierType.equals(getCarrierTypeFilter())) {
                                newList.add(loadedCarriers.get(i));
                            }
                        }
                        // 比較原本已歸戶的數量和新Server回來的數量。
                        boolean hasAnyChange = newList.size() > aggregatedCarriers.size();
                        // Only growth counts. With 1 aggregated carrier, a server list of 2
                        // matching carriers takes the success path, while 1 or 0 shows the
                        // not-linked dialog. Only the last matching server carrier is appended,
                        // even if the count rose by more than one.
                        if (hasAnyChange) {
                            hasChanged = true;
                            // 1. 清除手機端資料
                            removeUnlinkedCarrier();
                            // 2. 全新手機資料加入carriers
                            carriers.add(newList.get(newList.size() - 1));
                            aggregatedCarriers.add(newList.get(newList.size() - 1));
                            // 3. 儲存更新
                            CarrierHelper.saveCarrierList(AbstractAggregateActivity.this, carriers);
                            // 4. 顯示同步成功
                            showSyncSuccessDialog(getAccountName());
                        }
                        else {
                            // 顯示尚未歸戶
                            showNotLinkedDialog(getAccountName());
                        }
                    }
                });
                // Runs asynchronously, and the listener above receives the result.
                syncTask.execute();
            }
        });
        // 上一頁
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result must be set before finish for the caller to receive it. Without
                // hasChanged, the default result is left in place.
                if (hasChanged)
                    setResult(Activity.RESULT_OK);
                finish();
            }
        });
        // 確認
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasChanged)
                    setResult(Activity.RESULT_OK);
                // 有NFC硬體且有下一步頁面時，進入下一步頁面。
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC) && getNextActivityClass() != null) {
                    launchNextActivity();
                }
                finish();
            }
        });
    }

    public final void launchNextActivity() {
        // getNextActivityClass must be non-null here, because it is used directly as the Intent
        // target.
        Intent intent = new Intent(this, getNextActivityClass());
        startActivity(intent);
        finish();
    }

    public final void removeUnlinkedCarrier() {
        // Removes at most one carrier: the first one of the filter type not marked aggregated. The
        // break also stops the loop from skipping the element that shifts into index i after a
        // removal.
        for (int i = 0; i < carriers.size(); i++) {
            String carrierType = carriers.get(i).getCarrierType();
            if (carrierType.equals(getCarrierTypeFilter()) &&
                    !carriers.get(i).isAggregated()) {
                carriers.remove(i);
                break;
            }
        }
    }

    public void showNotLinkedDialog(String accountName) {
        // Both dialogs ignore their confirm callback, so dismissing one has no further effect.
        DialogUtils.showConfirmDialog(AbstractAggregateActivity.this,
                "提示訊息",
        "已是最新資料！您的" + accountName + "尚未歸戶，請按畫面步驟進行歸戶",
        "確定",
                new DialogUtils.IOnConfirmedListener() {
            @Override
            public void onConfirm(boolean isConfirm) {
            }
        });
    }

    public void showSyncSuccessDialog(String accountName) {
        DialogUtils.showConfirmDialog(AbstractAggregateActivity.this, "同步成功！",
        "已是最新資料！您歸戶的" + accountName + "已成功導入載具管理頁面",
        "確定",
                new DialogUtils.IOnConfirmedListener() {
            @Override
            public void onConfirm(boolean isConfirm) {}
        });
    }

    @Override
    public void onBackPressed() {
        // The back key follows the same result rule as the toolbar's back button.
        if (hasChanged)
            setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is applied before setContentView so the inflated views pick up its attributes.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(getLayoutResId());
        // Binding must follow setContentView. Every @BindView field, toolbar included, is null
        // until this call.
        ButterKnife.bind(this);
        // List
        aggregatedCarriers = new ArrayList<>();
        // 設置toolbar顏色
        toolbar.setBackgroundColor(ContextCompat.getColor(this,ThemeManager.themePrimaryRes));
        //取得載具列表
        carriers = CarrierManager.getInstance().getCarrierItems();
        // Carriers of the filter type that are already aggregated become the baseline for later
        // refresh comparisons.
        for (CarrierItem item : carriers)
            if (item.getCarrierType().equals(getCarrierTypeFilter()) && item.isAggregated())
                aggregatedCarriers.add(item);
        syncTask = new CarrierLoadTask(AbstractAggregateActivity.this, "3J0002", CarrierManager.getInstance().getCarrierId(), CarrierManager.getInstance().getCarrierKey());
        // Listeners are wired last, after carriers and aggregatedCarriers exist, since the refresh
        // callback reads both.
        bindClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
