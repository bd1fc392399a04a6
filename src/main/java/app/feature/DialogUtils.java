/*
 * Builds and shows the app's modal dialogs through static methods. Each method creates its own
 * Dialog or AlertDialog, fills its views and wires its clicks. It reports the user's pick through
 * one of two nested callback interfaces: a boolean for two-way answers and an int for multi-choice
 * ones. Most custom-layout dialogs come from createCenteredDialog, which makes them non-cancelable
 * by default, so the wired buttons are what close them. Before showing, most methods check that
 * the context is a live Activity, since a dialog window cannot be attached to a finishing or
 * destroyed one. The only shared state is a static flag that keeps the period-selection dialog
 * from stacking.
 */
package app.feature;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.andrognito.patternlockview.PatternLockView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import jp.wasabeef.blurry.Blurry;

import app.scanner.BarcodeEncoder;
import app.ui.listener.OnResultListener;
import app.prefs.AppUtil;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.model.MemberCard;

/**
 * Never instantiated in the shown code; every member is static, and each caller passes in the
 * Context that will host the dialog.
 */
public class DialogUtils {

    // 避免重複顯示對獎月份選擇 Dialog
    public static boolean isPeriodDialogShown;

    /**
     * 建立兩選項的通用 Dialog
     *
     * @param context       當前的 Context
     * @param title         Dialog 的標題
     * @param msg           Dialog 的內容
     * @param str_left      左邊選項文字
     * @param str_right     右邊選項文字
     * @param listener 回調用來處理選擇事件
     */
    public static void showTwoOptionDialog(
            final Context context,
            String title,
            String msg,
            String str_left,
            String str_right,
            final IOnChoiceListener listener) {
        // A null context returns before any view is built. The listener must be non-null, because
        // each click calls it with no check.
        if (context == null) return;

        // 建立基本的 Dialog
        final Dialog dialog_two_choice = createCenteredDialog(context, R.layout.dialog_two_option);

        // 初始化並設置 UI 元件
        TextView tv_title = dialog_two_choice.findViewById(R.id.tv_title);
        TextView tv_msg = dialog_two_choice.findViewById(R.id.tv_msg);
        TextView tv_left = dialog_two_choice.findViewById(R.id.tv_left);
        TextView tv_right = dialog_two_choice.findViewById(R.id.tv_right);

        tv_title.setText(title);
        tv_msg.setText(msg);
        tv_left.setText(str_left);
        tv_right.setText(str_right);

        // 左選項點擊事件
        tv_left.setOnClickListener(view -> {
            // The isShowing check stops a second fast tap that lands after dismiss from calling
            // the listener twice. The listener runs before the dialog closes.
            if (dialog_two_choice.isShowing()) {
                // Left reports 1 and right reports 2. No other control in this method reports a
                // choice, and the dialog is not cancelable.
                listener.onChoiceSelected(1);
                dialog_two_choice.dismiss();
                dialog_two_choice.cancel();
            }
        });

        // 右選項點擊事件
        tv_right.setOnClickListener(view -> {
            if (dialog_two_choice.isShowing()) {
                listener.onChoiceSelected(2);
                dialog_two_choice.dismiss();
                dialog_two_choice.cancel();
            }
        });

        // 確保 Dialog 顯示前 Context 合法
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            // A non-Activity context builds the dialog but never shows it. A finishing Activity is
            // skipped because adding a window to it fails with a bad-token error.
            dialog_two_choice.show();
        }
    }

    /**
     * 顯示圖形鎖 Dialog
     *
     * @param context                Dialog 顯示時需要的 Context
     * @param onVerifyConfirmed 用來處理圖形鎖驗證完成的事件回調
     */
    public static void showPatternLockDialog(final Context context, final IOnConfirmedListener onVerifyConfirmed) {
        // A null context ends the call before the blur, so nothing is drawn over the screen.
        if (context == null) {
            return; // 處理 Context 為 NULL 的情況
        }

        // 建立基本的 Dialog
        final Dialog dialog_lock = createCenteredDialog(context, R.layout.dialog_lock);

        // 嘗試對主畫面內容套用效果（若有例外則僅記錄）
        try {
            // The blur is laid over the host's content root, behind the dialog window, at radius
            // 15 on a screen sampled down by 2. The cast means any host other than MainActivity
            // throws ClassCastException here. The catch swallows it, so the lock still appears,
            // just without blur.
            Blurry.with(context)
                    .radius(15)
                    .sampling(2)
                    .onto((ViewGroup) ((MainActivity) context).findViewById(android.R.id.content));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 初始化圖形鎖相關 UI 元件
        PatternLockView pv = dialog_lock.findViewById(R.id.pattern_lock_view);
        // The stored pattern string is read once, when the dialog is built. A change to that
        // preference while the dialog is open does not affect the check.
        final String oldPassword = AppHelper.getStringPref(context, "key_user_lock_number", "");
        final TextView tv_title = dialog_lock.findViewById(R.id.tv_title);
        Button btn_forget = dialog_lock.findViewById(R.id.btn_forget);

        // 設定圖形反饋
        pv.setTactileFeedbackEnabled(AppHelper.getBooleanPref(context, "isVibrate", false));

        // 添加圖形監聽器
        pv.addPatternLockListener(new com.andrognito.patternlockview.listener.PatternLockViewListener() {
            @Override
            public void onProgress(List<PatternLockView.Dot> pattern) {
                // 暫無處理須做
            }

            @Override
            public void onCleared() {
                // 未實現的空實作（為符合介面）
            }

            @Override
            public void onStarted() {
                // 更新提示文字
                tv_title.setText("完成後手指離開");
            }

            // Each finished stroke is turned into the same string format as the stored value and
            // compared exactly. A mismatch shows the retry text, switches the view to WRONG mode
            // and keeps the dialog open for another try.
            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // 對比密碼與指定的圖案
                String newPassword = com.andrognito.patternlockview.utils.PatternLockUtils.patternToString(pv, pattern);
                if (!oldPassword.equals(newPassword)) {
                    // 密碼不匹配時顯示錯誤
                    tv_title.setText("再試一次");
                    pv.setViewMode(PatternLockView.PatternViewMode.WRONG); // 設置錯誤圖案
                } else {
                    // 密碼匹配，操作完成後取消 Dialog
                    onVerifyConfirmed.onConfirm(true);
                    // On a match the callback fires first, and the dialog then closes only if the
                    // host is still alive. The listener is never called with false, and the dialog
                    // is not cancelable, so a correct pattern is the only way past it.
                    if (context instanceof Activity && !AppHelper.isActivityDestroyed((Activity) context)) {
                        dialog_lock.dismiss();
                        dialog_lock.cancel();
                    }
                }
            }
        });

        // 忘記密碼按鈕點擊事件
        btn_forget.setOnClickListener(view -> {
            // The forgot button opens an informational alert on top of the lock, telling the user
            // to reinstall and set a new lock after logging in. Its OK button adds nothing, and
            // the lock dialog stays up underneath.
            if (dialog_lock.isShowing()) {
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle("忘記密碼")
                        .setMessage("請重新安裝APP，\n登入會員後重新設定您的密碼鎖")
                        .setPositiveButton("確定", (dialogInterface, i) -> {
                            // 確定按鈕的行為
                        })
                        .show();
            }
        });

        // 確保 Dialog 顯示前 Context 為有效狀態
        if (context instanceof Activity && !AppHelper.isActivityDestroyed((Activity) context)) {
            dialog_lock.show();
        }
    }


    /*
     * 彈出版本更新提示
     *
     * */
    public static void showUpdateDialog(final Activity context) {
        // 檢查 Context 是否已銷毀
        if (AppHelper.isActivityDestroyed(context)) return;

        // The builder is set up on the calling thread, but the dialog is created and shown inside
        // runOnUiThread, so this can be called from a background callback.
        final androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(context);
        alert.setTitle("新版本提示");
        alert.setMessage("目前已有新版本更新，是否立即更新？");
        alert.setPositiveButton("立即前往", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The market: scheme hands the intent to the device's app store listing for this
                // package.
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=money.com.cwinvoice"));
                context.startActivity(it);
            }
        });

        // Skipping only cancels. The dialog keeps the builder's default cancelable setting, unlike
        // showForceUpdateDialog, which has one button and cannot be closed otherwise.
        alert.setNegativeButton("略過", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = alert.create();
                dialog.show();
            }
        });
    }

    /**
     * Shows the rebind prompt on the shared two-option layout with fixed labels and a
     * string-resource message. Left just closes it. Right closes it and then chains into
     * showRemoveBarcodeDialog with the same context, which must be a MainActivity for that
     * dialog's yes button to work.
     */
    public static void showRebindDialog(final Context context) {
        if (context == null) return;

        //建立dialog
        final Dialog dialog = createCenteredDialog(context, R.layout.dialog_two_option);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_msg = dialog.findViewById(R.id.tv_msg);
        TextView tv_left = dialog.findViewById(R.id.tv_left);
        TextView tv_right = dialog.findViewById(R.id.tv_right);
        tv_title.setText("系統提示");
        tv_msg.setText(R.string.einvoice_err_919);
        tv_left.setText("下次再綁");
        tv_right.setText("重新綁定");
        tv_left.setOnClickListener(view -> {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            }
        });

        tv_right.setOnClickListener(view -> {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();

                    // Called only after this dialog is dismissed, so the two prompts never sit on
                    // screen together.
                    showRemoveBarcodeDialog(context);
                }
            }
        });

        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * 創建一個置中對齊的 Dialog
     */
    public static Dialog createCenteredDialog(Context context, int layoutResId) {
        // Every dialog made here starts non-cancelable for both the back key and outside taps, so
        // callers must wire a control that dismisses it. showIos3OptionDialog turns cancelling
        // back on in one case. The layout must hold the ids each caller looks up, because the
        // callers call setText or setOnClickListener on the found views without a null check.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(layoutResId);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        final WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        windowParams.gravity = Gravity.CENTER;
        // Clearing the window background lets the layout draw its own frame instead of the default
        // dialog frame. A dimAmount of 0.6, on the 0 to 1 scale, darkens the screen behind it. The
        // dialog is returned unshown, so the caller decides when to show it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().dimAmount = 0.6f;

        return dialog;
    }

    /**
     * 顯示廣告聲明 Dialog
     *
     * @param context          當前 Context
     * @param adDeclareCallback 操作結果回調介面
     */
    public static void showAdDeclareDialog(final Context context, final IOnConfirmedListener adDeclareCallback) {
        if (context == null) return;

        // 使用通用方法建立 Dialog
        final Dialog dialog = createCenteredDialog(context, R.layout.dialog_ad_declare);
        TextView tv_confirm = dialog.findViewById(R.id.tv_confirm); // 確定按鈕
        ImageView iv_close = dialog.findViewById(R.id.iv_close); // 關閉按鈕

        // 確定按鈕事件
        tv_confirm.setOnClickListener(view -> {
            // Confirm reports true and the close icon reports false, each at most once thanks to
            // the isShowing guard. The callback runs before the dialog closes.
            if (dialog.isShowing()) {
                adDeclareCallback.onConfirm(true); // 執行回調
                dialog.dismiss(); // 關閉 Dialog
                dialog.cancel();
            }
        });

        // 關閉按鈕事件
        iv_close.setOnClickListener(view -> {
            if (dialog != null && dialog.isShowing()) {
                adDeclareCallback.onConfirm(false); // 執行關閉行為
                dialog.dismiss(); // 關閉 Dialog
                dialog.cancel();
            }
        });

        // 確保當前 Context 可用來顯示 Dialog
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * 顯示新增傳統發票金額與備註的 Dialog
     *
     * @param context         當前 Context
     * @param callback 操作結果回調介面
     */
    public static void showAddTraditionalInvoiceDialog(final Context context, final OnResultListener callback) {
        // The callback receives the parsed amount and the remark only when every check passes.
        // Otherwise the dialog stays open for correction.
        if (context == null) return;

        // 使用通用方法建立 Dialog
        final Dialog dialog = createCenteredDialog(context, R.layout.dialog_traditional_invoice_add);
        EditText edit_money = dialog.findViewById(R.id.edit_money); // 金額輸入框
        EditText edit_remark = dialog.findViewById(R.id.edit_remark); // 備註輸入框
        TextView tv_cancel = dialog.findViewById(R.id.tv_cancel); // 取消按鈕
        TextView tv_confirm = dialog.findViewById(R.id.tv_confirm); // 確定按鈕

        // 確定按鈕點擊事件
        tv_confirm.setOnClickListener(view -> {
            // The checks run in this order: blank amount, unparsable amount, negative amount, then
            // a remark over 15 characters. Each failure shows its own toast and returns. For
            // example, an amount of "0" with an empty remark passes and reports 0.
            if (dialog.isShowing()) {
                try {
                    // 驗證金額輸入
                    String inputMoney = edit_money.getText().toString();
                    String inputRemark = edit_remark.getText().toString();

                    // A whitespace-only amount such as "  " counts as blank.
                    if (inputMoney.trim().isEmpty()) {
                        AppHelper.showToast(context, "發票金額不可空白");
                        return;
                    }

                    // parseInt is given the trimmed text, as the blank check above, so " 12" reads
                    // 12. Values past Integer.MAX_VALUE ("3000000000") throw and end in the
                    // "請輸入正確金額" toast below, and the dialog stays open.
                    int money = Integer.parseInt(inputMoney.trim());
                    // Zero is accepted and only values below zero are rejected, so "-5" gets the
                    // below-zero toast.
                    if (money < 0) {
                        AppHelper.showToast(context, "發票金額不可小於零");
                        return;
                    }

                    // length counts UTF-16 chars, so a 15-character Chinese remark passes and a
                    // 16th character fails. The remark is not trimmed and is passed on exactly as
                    // typed.
                    if (inputRemark.length() > 15) {
                        AppHelper.showToast(context, "備註最多15字，請重新填寫");
                        return;
                    }

                    // The listener gets the int amount and the raw remark before the dialog
                    // closes.
                    callback.onResult(money, inputRemark); // 回傳結果
                    dialog.dismiss(); // 關閉 Dialog
                    dialog.cancel();
                } catch (NumberFormatException e) {
                    // 捕捉數字格式錯誤
                    e.printStackTrace();
                    // The exception text also goes to the Crashlytics log. The error toast is
                    // skipped when the host is finishing or is not an Activity.
                    FirebaseCrashlytics.getInstance().log(e.toString());
                    if (context instanceof Activity && !((Activity) context).isFinishing()) {
                        ((Activity) context).runOnUiThread(() -> AppHelper.showToast(context, "請輸入正確金額"));
                    }
                }
            }
        });

        // 取消按鈕事件
        tv_cancel.setOnClickListener(view -> {
            // Cancel closes the dialog without any callback, so the caller gets no signal that
            // entry was abandoned.
            if (dialog.isShowing()) {
                dialog.dismiss(); // 關閉 Dialog
                dialog.cancel();
            }
        });

        // 確保當前 Context 可用來顯示 Dialog
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Advertisement popup with four controls. The top button reports true and the bottom button
     * reports false. The main image and the close icon both just close the dialog without calling
     * the listener.
     */
    public static void showAdvertiseDialog(final Context context, final IOnConfirmedListener listener) {
        if (context == null) return;

        final Dialog dialog_advertize = createCenteredDialog(context, R.layout.dialog_advertise2);
        ImageView iv_mainImage = dialog_advertize.findViewById(R.id.iv_main);
        ImageView iv_close = dialog_advertize.findViewById(R.id.iv_close);
        Button btn_top = dialog_advertize.findViewById(R.id.btn_top);
        Button btn_bottom = dialog_advertize.findViewById(R.id.btn_bottom);

        //set main image click
        iv_mainImage.setOnClickListener(view -> {
            if (dialog_advertize.isShowing()) {
                dialog_advertize.dismiss();
                dialog_advertize.cancel();
            }
        });

        //set top button click
        btn_top.setOnClickListener(view -> {
            if (dialog_advertize.isShowing()) {
                listener.onConfirm(true);
                dialog_advertize.dismiss();
                dialog_advertize.cancel();
            }
        });

        //set bottom button click
        btn_bottom.setOnClickListener(view -> {
            if (dialog_advertize.isShowing()) {
                listener.onConfirm(false);
                dialog_advertize.dismiss();
                dialog_advertize.cancel();
            }
        });

        //set close button click
        iv_close.setOnClickListener(view -> {
            if (dialog_advertize.isShowing()) {
                dialog_advertize.dismiss();
                dialog_advertize.cancel();
            }
        });

        //show dialog
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog_advertize.show();
        }
    }

    /**
     * Asks before sending the database file. Agreeing calls AppHelper.backupDatabase with the
     * activity, and refusing only cancels. The dialog is built before the isFinishing check, so a
     * finishing host gets a built but unshown dialog. It is not cancelable, so one of the two
     * buttons must be chosen.
     */
    public static void showSendDataDialog(Activity activity) {

        androidx.appcompat.app.AlertDialog.Builder dbBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        dbBuilder.setTitle("提醒");
        dbBuilder.setMessage("是否寄送'發票集點王'資料庫檔案給開發人員？");
        dbBuilder.setCancelable(false);
        dbBuilder.setPositiveButton("同意", (dialog, which) -> AppHelper.backupDatabase(activity));
        dbBuilder.setNegativeButton("不同意", (dialog, which) -> dialog.cancel());

        Dialog dbDialog = dbBuilder.create();
        if (activity.isFinishing()) return;

        dbDialog.show();
    }

    /**
     * Rating prompt built from an inflated layout inside a framework AlertDialog, not cancelable.
     * Cancel closes it silently. Suggest reports false and submit reports true, and each then logs
     * its own analytics event.
     */
    public static void showRatingDialog(Activity activity, IOnConfirmedListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_dachi_v2, null);

        builder.setView(view);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        // create() has already built the dialog's window, so its background can be cleared before
        // show, letting the inflated layout draw its own frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //set click events
        final ConstraintLayout cl_suggest = view.findViewById(R.id.cl_suggest);
        final ConstraintLayout cl_submit = view.findViewById(R.id.cl_submit);
        ConstraintLayout cl_cancel = view.findViewById(R.id.cl_cancel);

        cl_cancel.setOnClickListener(view1 -> {
            dialog.dismiss();
        });

        // Here dismiss comes before the callback, the reverse of the createCenteredDialog dialogs,
        // so the listener runs with the prompt already gone.
        cl_suggest.setOnClickListener(view1 -> {
            dialog.dismiss();
            listener.onConfirm(false);
            Analytics.logEvent(activity, "評分與建議-前往客服");
        });

        cl_submit.setOnClickListener(view1 -> {
            dialog.dismiss();
            listener.onConfirm(true);
            Analytics.logEvent(activity, "評分與建議-前往評分");
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Member-card binding prompt with caller-supplied texts. The close icon reports 0, the left
     * text 1 and the right text 2, each before the dialog closes.
     */
    public static void showMemberCardBindDialog(final Context context, final String title, final String msg, String str_left, String str_right, final IOnChoiceListener listener) {
        if (context == null) return;

        final Dialog dialog = createCenteredDialog(context, R.layout.dialog_member_card_bind);

        //init widegets
        ImageView iv_close = dialog.findViewById(R.id.iv_close);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_msg = dialog.findViewById(R.id.tv_msg);
        TextView tv_left = dialog.findViewById(R.id.tv_left);
        TextView tv_right = dialog.findViewById(R.id.tv_right);

        //set dialog content
        tv_title.setText(title);
        tv_msg.setText(msg);
        tv_left.setText(str_left);
        tv_right.setText(str_right);

        //set click events
        iv_close.setOnClickListener(view -> {
            if (dialog.isShowing()) {
                listener.onChoiceSelected(0);
                dialog.dismiss();
                dialog.cancel();
            }
        });
        tv_left.setOnClickListener(view -> {
            if (dialog.isShowing()) {
                listener.onChoiceSelected(1);
                dialog.dismiss();
                dialog.cancel();
            }
        });
        tv_right.setOnClickListener(view -> {
            if (dialog.isShowing()) {
                listener.onChoiceSelected(2);
                dialog.dismiss();
                dialog.cancel();
            }
        });

        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Same 0/1/2 scheme as the member-card prompt: 0 for the close icon, 1 for the top button, 2
     * for the bottom button. Only the title and the two button labels are set.
     */
    public static void showTwoVerticalButtonDialog(final Context context, final String title, final String top_btn_title, final String bottom_btn_title, final IOnChoiceListener listener) {

        if (context == null) return;

        //create dialog
        final Dialog dialog_two_v_button = createCenteredDialog(context, R.layout.dialog_default_two_vertical_button);

        //init widgets
        ImageView iv_close = dialog_two_v_button.findViewById(R.id.iv_close);
        TextView tv_title = dialog_two_v_button.findViewById(R.id.tv_title);
        Button btn_top = dialog_two_v_button.findViewById(R.id.btn_top);
        Button btn_bottom = dialog_two_v_button.findViewById(R.id.btn_bottom);

        //set content
        tv_title.setText(title);
        btn_top.setText(top_btn_title);
        btn_bottom.setText(bottom_btn_title);

        //listen click events
        iv_close.setOnClickListener(view -> {
            if (dialog_two_v_button != null) {
                if (dialog_two_v_button.isShowing()) {
                    listener.onChoiceSelected(0);
                    dialog_two_v_button.dismiss();
                    dialog_two_v_button.cancel();
                }
            }
        });
        btn_top.setOnClickListener(view -> {
            if (dialog_two_v_button != null) {
                if (dialog_two_v_button.isShowing()) {
                    listener.onChoiceSelected(1);
                    dialog_two_v_button.dismiss();
                    dialog_two_v_button.cancel();
                }
            }
        });
        btn_bottom.setOnClickListener(view -> {
            if (dialog_two_v_button != null) {
                if (dialog_two_v_button.isShowing()) {
                    listener.onChoiceSelected(2);
                    dialog_two_v_button.dismiss();
                    dialog_two_v_button.cancel();
                }
            }
        });

        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog_two_v_button.show();
        }

    }

    /**
     * Terms dialog showing a web page in a WebView, not cancelable. The OK text is its only exit;
     * it reports true and then closes. The context is used for a layout inflater straight away, so
     * it must be non-null.
     */
    public static void showCopyrightDialog(Context context, final IOnConfirmedListener listener) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlg_copyright = inflater.inflate(R.layout.dialog_copyright, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dlg_copyright);
        builder.setCancelable(false);

        final AlertDialog dialog_copyright = builder.create();

        //Remove dialog background
        dialog_copyright.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //init widgets
        TextView tv_ok = dlg_copyright.findViewById(R.id.txt_ok);
        WebView wv_copyright = dlg_copyright.findViewById(R.id.webview_copyright);

        //set webview content
        wv_copyright.loadUrl("https://www.publisher.example/copyright");

        //set ok button click
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onConfirm(true);
                dialog_copyright.dismiss();
            }
        });

        if (dialog_copyright != null) {
            if (!dialog_copyright.isShowing()) {
                dialog_copyright.show();
            }
        }
    }

    /**
     * Passes a null listener on. AlertDialog closes itself after a button tap, so the OK button
     * still closes the message with nothing else to run.
     */
    public static void showMessageDialog(final Context context, final String title, final String message) {
        showMessageDialogWithListener(context, title, message, null);
    }

    public static void showMessageDialogWithListener(final Context context, final String title, final String message, final DialogInterface.OnClickListener listener) {
        // Only an Activity can host this dialog. Anything else, including null, fails the
        // instanceof test and returns with nothing shown.
        if (!(context instanceof Activity)) return;

        Activity activity = (Activity) context;
        if (AppHelper.isActivityDestroyed(activity)) return;

        androidx.appcompat.app.AlertDialog.Builder msgBuilder = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("確定", listener);

        // Showing is posted to the UI thread, so by the time it runs the activity's window may be
        // gone. The BadTokenException catch covers that case.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    msgBuilder.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The context is cast to Activity without a type check, so it must be an Activity. With only a
     * positive button, the listener is only ever called with true. Back or an outside tap closes
     * the dialog with no callback, because it keeps the default cancelable setting.
     */
    public static void showConfirmDialog(Context context, String title, String message, String option, final IOnConfirmedListener listener) {
        if (((Activity) context).isFinishing()) return;
        ((Activity) context).runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(option, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //return listener
                            listener.onConfirm(true);
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    /**
     * Tapping the main image reports true, and the close icon reports false.
     */
    public static void showDiamondPointDialog(final Context context, final IOnConfirmedListener listener) {

        if (context == null) return;

        final Dialog dialog_diamond_point = createCenteredDialog(context, R.layout.dialog_diamond_point);
        ImageView iv_mainImage = dialog_diamond_point.findViewById(R.id.iv_main);
        ImageView iv_close = dialog_diamond_point.findViewById(R.id.iv_close);

        //set main image click
        iv_mainImage.setOnClickListener(view -> {
            if (dialog_diamond_point != null) {
                if (dialog_diamond_point.isShowing()) {
                    listener.onConfirm(true);
                    dialog_diamond_point.dismiss();
                    dialog_diamond_point.cancel();
                }
            }
        });

        //set close button click
        iv_close.setOnClickListener(view -> {
            if (dialog_diamond_point != null) {
                if (dialog_diamond_point.isShowing()) {
                    listener.onConfirm(false);
                    dialog_diamond_point.dismiss();
                    dialog_diamond_point.cancel();
                }
            }
        });

        //show dialog
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog_diamond_point.show();
        }
    }

    /**
     * Confirm writes the edited text straight into the given item via setRemark and then reports
     * true. Cancel reports false and leaves the item as it was. No length limit is checked here,
     * unlike the add dialog's 15-character rule.
     */
    public static void showRemarkDialog(final Context context, final Item item, final IOnConfirmedListener listener) {
        if (context == null) return;

        final Dialog dialog = createCenteredDialog(context, R.layout.dialog_traditional_invoice_remark);
        EditText edit_remark = dialog.findViewById(R.id.edit_remark);
        TextView tv_cancel = dialog.findViewById(R.id.tv_cancel);
        TextView tv_confirm = dialog.findViewById(R.id.tv_confirm);

        //set remark content
        edit_remark.setText(item.getRemark());

        //set confirm button click
        tv_confirm.setOnClickListener(view -> {
            if (dialog.isShowing()) {
                // The edit box was filled with the item's current remark, so confirming without
                // typing writes the same text back.
                item.setRemark(edit_remark.getText().toString());
                listener.onConfirm(true);
                dialog.dismiss();
                dialog.cancel();
            }
        });

        //set cancel button click
        tv_cancel.setOnClickListener(view -> {
            if (dialog.isShowing()) {
                listener.onConfirm(false);
                dialog.dismiss();
                dialog.cancel();
            }
        });

        //show Dialog
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Action sheet for a saved invoice. Delete reports true, edit remark reports false, and close
     * calls no listener at all.
     */
    public static void showInvoiceEditDialog(Context context, final IOnConfirmedListener listener) {
        if (context == null) return;

        Dialog dialog_traditional_invoice_edit = createCenteredDialog(context, R.layout.dialog_traditional_invoice_edit);
        ImageView iv_close = dialog_traditional_invoice_edit.findViewById(R.id.iv_close);
        TextView tv_edit_remark = dialog_traditional_invoice_edit.findViewById(R.id.tv_edit_remark);
        TextView tv_delete = dialog_traditional_invoice_edit.findViewById(R.id.tv_delete);

        tv_delete.setOnClickListener(view -> {
            if (dialog_traditional_invoice_edit.isShowing()) {
                listener.onConfirm(true);
                dialog_traditional_invoice_edit.dismiss();
                dialog_traditional_invoice_edit.cancel();
            }
        });
        tv_edit_remark.setOnClickListener(view -> {
            if (dialog_traditional_invoice_edit.isShowing()) {
                listener.onConfirm(false);
                dialog_traditional_invoice_edit.dismiss();
                dialog_traditional_invoice_edit.cancel();
            }
        });
        iv_close.setOnClickListener(view -> {
            if (dialog_traditional_invoice_edit.isShowing()) {
                dialog_traditional_invoice_edit.dismiss();
                dialog_traditional_invoice_edit.cancel();
            }
        });

        //show Dialog
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog_traditional_invoice_edit.show();
        }
    }


    /**
     * Blocking update notice with one button and no cancel, so the only way out is the button that
     * opens the store listing.
     */
    public static void showForceUpdateDialog(final Activity activity) {

        // 檢查 Context 是否已銷毀
        if (AppHelper.isActivityDestroyed(activity)) {
            return;
        }

        final androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(activity);
        alert.setTitle("新版本提示")
                .setMessage("目前已有新版本，目前的版本已無法正常使用，請立即更新～");

        // The store intent starts first, and the dialog is cancelled after it.
        alert.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=money.com.cwinvoice"));
                activity.startActivity(it);
                dialog.cancel();
            }
        });


        alert.setCancelable(false);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = alert.create();
                dialog.show();
            }
        });
    }

    /**
     * Three-row choice dialog where the caller sets each row's label, its colour resource and the
     * number reported when it is tapped. This lets callers map rows to any codes. Passing the same
     * number for two rows makes those rows indistinguishable in the callback.
     */
    public static void showIos3OptionDialog(
            final Context context,
            final String title,
            final String msg,
            String option_1,
            String option_2,
            String option_3,
            int color_option_1,
            int color_option_2,
            int color_option_3,
            int choiceNumOp1,
            int choiceNumOp2,
            int choiceNumOp3,
            final IOnChoiceListener listener) {

        if (context == null) return;

        final Dialog dialog_ios_3_option = createCenteredDialog(context, R.layout.dialog_ios_3_option);
        TextView tv_title = (TextView) dialog_ios_3_option.findViewById(R.id.tv_title);
        TextView tv_msg = (TextView) dialog_ios_3_option.findViewById(R.id.tv_msg);
        TextView tv_option_1 = (TextView) dialog_ios_3_option.findViewById(R.id.tv_option_1);
        TextView tv_option_2 = (TextView) dialog_ios_3_option.findViewById(R.id.tv_option_2);
        TextView tv_option_3 = (TextView) dialog_ios_3_option.findViewById(R.id.tv_option_3);
        LinearLayout ll_option_1 = (LinearLayout) dialog_ios_3_option.findViewById(R.id.ll_option_1);
        LinearLayout ll_option_2 = (LinearLayout) dialog_ios_3_option.findViewById(R.id.ll_option_2);
        LinearLayout ll_option_3 = (LinearLayout) dialog_ios_3_option.findViewById(R.id.ll_option_3);

        tv_title.setText(title);
        tv_msg.setText(msg);

        // An empty label hides its row. A null label skips this block, leaving the row's
        // visibility and text as the layout defines them.
        if (option_1 != null) {
            if (option_1.isEmpty()) {
                ll_option_1.setVisibility(View.GONE);
            } else {
                ll_option_1.setVisibility(View.VISIBLE);
                tv_option_1.setText(option_1);
            }
        }

        if (option_2 != null) {
            if (option_2.isEmpty()) {
                ll_option_2.setVisibility(View.GONE);
            } else {
                ll_option_2.setVisibility(View.VISIBLE);
                tv_option_2.setText(option_2);
            }
        }

        if (option_3 != null) {
            if (option_3.isEmpty()) {
                ll_option_3.setVisibility(View.GONE);
            } else {
                ll_option_3.setVisibility(View.VISIBLE);
                tv_option_3.setText(option_3);
            }
        }

        // When all three labels are blank or default according to AppHelper.isBlankOrDefault, the
        // dialog becomes closable by back and outside taps, which close it without a callback.
        if (AppHelper.isBlankOrDefault(option_1) && AppHelper.isBlankOrDefault(option_2) && AppHelper.isBlankOrDefault(option_3)) {
            dialog_ios_3_option.setCancelable(true);
            dialog_ios_3_option.setCanceledOnTouchOutside(true);
        }

        // A null Resources returns after the texts are filled but before colours, click handlers
        // and show, so nothing is displayed.
        Resources resources = context.getResources();
        if (resources == null) {
            return;
        }

        //set option color
        tv_option_1.setTextColor(context.getResources().getColor(color_option_1));
        // The colour arguments are colour resource ids resolved through getColor, not ARGB values.
        // A raw colour int fails to resolve as a resource.
        tv_option_2.setTextColor(context.getResources().getColor(color_option_2));
        tv_option_3.setTextColor(context.getResources().getColor(color_option_3));

        //set option click event
        ll_option_1.setOnClickListener(view -> {
                    // The dialog is dismissed only while the host is alive, but the choice is
                    // reported either way, after the dismiss step. The isShowing guard means a tap
                    // on a dismissed dialog reports nothing.
                    if (dialog_ios_3_option.isShowing()) {
                        if (context instanceof Activity && !AppHelper.isActivityDestroyed((Activity) context)) {
                            dialog_ios_3_option.dismiss();
                        }

                        listener.onChoiceSelected(choiceNumOp1);
                    }
                }
        );

        ll_option_2.setOnClickListener(view -> {
                    if (dialog_ios_3_option.isShowing()) {
                        if (context instanceof Activity && !AppHelper.isActivityDestroyed((Activity) context)) {
                            dialog_ios_3_option.dismiss();
                        }

                        listener.onChoiceSelected(choiceNumOp2);
                    }
                }
        );

        ll_option_3.setOnClickListener(view -> {
                    if (dialog_ios_3_option.isShowing()) {
                        if (context instanceof Activity && !AppHelper.isActivityDestroyed((Activity) context)) {
                            dialog_ios_3_option.dismiss();
                        }

                        listener.onChoiceSelected(choiceNumOp3);
                    }
                }
        );

        //顯示dialog
        if (context instanceof Activity && !AppHelper.isActivityDestroyed((Activity) context)) {
            if (!dialog_ios_3_option.isShowing()) {
                dialog_ios_3_option.show();
            }
        }
    }

    public static void showMemberCardDialog(final Context context, final MemberCard card, final IOnConfirmedListener listener) {
        if (context == null) return;

        final Dialog dialog_membercard = createCenteredDialog(context, R.layout.dialog_member_card);
        ImageView iv_close = dialog_membercard.findViewById(R.id.iv_close);
        ImageView iv_carrier_bcimage = dialog_membercard.findViewById(R.id.iv_carrier);
        ImageView iv_cardicon = dialog_membercard.findViewById(R.id.iv_card);
        ImageView iv_cardnum_image = dialog_membercard.findViewById(R.id.iv_cardnum);
        TextView tv_carrier = dialog_membercard.findViewById(R.id.tv_carrier);
        TextView tv_cardname = dialog_membercard.findViewById(R.id.tv_cardname);
        TextView tv_cardnum = dialog_membercard.findViewById(R.id.tv_cardnum);
        TextView tv_cardname_small = dialog_membercard.findViewById(R.id.tv_cardnamesmall);
        Button btn_ok = dialog_membercard.findViewById(R.id.btn_ok);
        RelativeLayout rl_carrier = dialog_membercard.findViewById(R.id.rl_carrier);
        RelativeLayout rl_cardbg = dialog_membercard.findViewById(R.id.rl_cardbg);

        //get carrier barcode value
        String carrierBarcode = AppHelper.getStringPref(context, "barcode", "error");

        // The carrier block is visible only when the isBind preference is true. Its barcode value
        // comes from the barcode preference, with "error" as the fallback for both the text and
        // the barcode content.
        rl_carrier.setVisibility(
                AppHelper.getBooleanPref(context, "isBind", false)
                        ? View.VISIBLE
                        : View.GONE
        );

        //set carrier and card texts
        tv_carrier.setText(carrierBarcode);
        tv_cardname.setText(card.name);
        tv_cardnum.setText(card.barCode);

        // Two rounded rectangles take the card colour: a 15 px corner radius for the card
        // background and 9 px for the OK button.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(15);

        GradientDrawable gd2 = new GradientDrawable();
        gd2.setShape(GradientDrawable.RECTANGLE);
        gd2.setCornerRadius(9);

        // card.color is hex without the leading #, which is added before parsing, so "1A2B3C"
        // becomes #1A2B3C. Only the exact uppercase "FFFFFF" switches the OK text to black so it
        // stays readable on white. "ffffff" still parses as white but keeps the default text
        // colour.
        if (!AppHelper.isBlankOrDefault(card.color)) {
            if (card.color.equals("FFFFFF")) {
                btn_ok.setTextColor(Color.BLACK);//修改btn_ok颜色
            }
            gd2.setColor(Color.parseColor("#" + card.color));
            gd.setColor(Color.parseColor("#" + card.color));
        } else {
            // With no card colour, the theme's primary colour fills both shapes, and the card name
            // is also shown in the small name field.
            tv_cardname_small.setText(card.name);
            gd2.setColor(context.getResources().getColor(ThemeManager.themePrimaryRes));
            gd.setColor(context.getResources().getColor(ThemeManager.themePrimaryRes));
        }

        rl_cardbg.setBackgroundDrawable(gd);
        btn_ok.setBackgroundDrawable(gd2);

        //set barcode image
        try {
            // Both barcodes are 900 by 240 pixels: the carrier as Code 39, the card in the format
            // from getZXingFormat. They share one try, so if the first encoding throws, the second
            // is never attempted and neither bitmap is set, yet the dialog still shows.
            Bitmap bcimage = BarcodeEncoder.encodeBitmap(carrierBarcode, BarcodeFormat.CODE_39, 900, 240);
            Bitmap cardBarcode = BarcodeEncoder.encodeBitmap(card.barCode, card.getZXingFormat(), 900, 240);
            iv_carrier_bcimage.setImageBitmap(bcimage);
            iv_cardnum_image.setImageBitmap(cardBarcode);
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        //load card icon
        com.bumptech.glide.Glide.with(context).load(AppHelper.toAbsoluteUrl(card.bigIconUrl)).into(iv_cardicon);

        //set close click
        iv_close.setOnClickListener(view -> {
            // The close icon reports false and OK reports true, each before the dialog closes.
            if (dialog_membercard != null) {
                if (dialog_membercard.isShowing()) {
                    listener.onConfirm(false);
                    dialog_membercard.dismiss();
                    dialog_membercard.cancel();
                }
            }
        });

        //set ok button click
        btn_ok.setOnClickListener(view -> {
            if (dialog_membercard != null) {
                if (dialog_membercard.isShowing()) {
                    listener.onConfirm(true);
                    dialog_membercard.dismiss();
                    dialog_membercard.cancel();
                }
            }
        });

        //show dialog
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog_membercard.show();
        }

    }

    /**
     * canRelink changes only the labels: reconnect and leave-page when true, retry and close when
     * false. In both cases the positive button reports true and the negative reports false, after
     * cancelling the dialog. The context is cast to Activity once the dialog is built, so it must
     * be an Activity.
     */
    public static void showNetworkErrorDialog(Context context, boolean canRelink, final IOnConfirmedListener listener) {

        androidx.appcompat.app.AlertDialog.Builder network_err_builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        network_err_builder.setTitle("提醒");
        network_err_builder.setCancelable(false);
        network_err_builder.setMessage("目前網路連線狀態不穩定");
        network_err_builder.setPositiveButton(canRelink ? "重新連線" : "重試",
                (dialogInterface, i) -> {
                    dialogInterface.cancel();
                    listener.onConfirm(true);
                });
        network_err_builder.setNegativeButton(canRelink ? "離開此頁" : "關閉",
                (dialogInterface, i) -> {
                    dialogInterface.cancel();
                    listener.onConfirm(false);
                });

        Dialog network_err_dialog = network_err_builder.create();
        if (((Activity) context).isFinishing()) return;

        network_err_dialog.show();
    }

    /**
     * The callback carries the state of the do-not-show-again checkbox, not a yes/no answer: true
     * means the box was ticked when OK was tapped. OK is the only control wired here, and it
     * closes the dialog.
     */
    public static void showDropInvoiceDialog(Context context, final IOnConfirmedListener listener) {
        if (context == null) return;

        final Dialog dialog = createCenteredDialog(context, R.layout.dialog_drop_inv);
        CheckBox cb_notShow = dialog.findViewById(R.id.cb_notShow);
        Button btn_ok = dialog.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(view -> {
            listener.onConfirm(cb_notShow.isChecked());
            dialog.dismiss();
        });

        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Null button labels fall back to the defaults "go now" and "refuse". A null listener is
     * allowed, in which case the buttons only close the dialog. The dialog is built before the
     * isFinishing check, so a finishing host gets nothing shown.
     */
    public static void showCustomConfirmDialog(
            Activity activity,
            String title,
            String msg,
            String open_text,
            String close_text,
            final IOnConfirmedListener listener) {
        if (open_text == null) {
            open_text = "立即前往";
        }
        if (close_text == null) {
            close_text = "拒絕";
        }

        final androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);

        // Copied into final locals because the parameters were reassigned above, and lambdas or
        // inner classes may only capture effectively final variables.
        final String finalOpen_text = open_text;
        dialogBuilder.setPositiveButton(finalOpen_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No explicit dismiss is needed here, because AlertDialog closes itself after a
                // button handler returns.
                if (listener != null) listener.onConfirm(true);
            }
        });

        final String finalClose_text = close_text;
        dialogBuilder.setNegativeButton(finalClose_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm(false);
                }
                dialog.cancel();
            }
        });

        Dialog dialog = dialogBuilder.create();
        if (activity.isFinishing()) return;
        dialog.show();
    }

    public static void showPeriodSelectDialog(final Context context,
                                              final Item item,
                                              final IOnConfirmedListener listener) {
        androidx.appcompat.app.AlertDialog.Builder datePickerBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);

        // The dialog offers the item's own period and the one after it from AppUtil.getNextPeriod.
        // Its message names both month ranges, with the invoice number added when there is one.
        String originalPeriod = item.getPeriod(); // 原始期別

        // 計算期別：原始期別 與 次期
        String otherPeriod = AppUtil.getNextPeriod(originalPeriod);

        StringBuffer strBuf = new StringBuffer();
        strBuf.append(AppUtil.formatPeriodLabel(item.getDate()))
                .append("開立的發票有可能被歸類在")
                .append(AppUtil.monthRangeLabel(originalPeriod))
                .append(" 或 ")
                .append(AppUtil.monthRangeLabel(otherPeriod))
                .append("，請選擇此發票");
        // getInvoice must not return null, since isEmpty is called on it directly. An empty number
        // leaves out the parenthesised part.
        if (!item.getInvoice().isEmpty())
            strBuf.append("(" + item.getInvoice() + ")");
        strBuf.append("的對獎月份。");

        datePickerBuilder.setTitle("請選擇對獎月份");
        datePickerBuilder.setMessage(strBuf.toString());
        datePickerBuilder.setCancelable(false);
        // The positive button carries the next period and reports true, and the negative carries
        // the original period and reports false. Both clear isPeriodDialogShown. The dialog is not
        // cancelable, so these two buttons are the only paths that reset the flag.
        datePickerBuilder.setPositiveButton(
                AppUtil.monthRangeLabel(otherPeriod),
                (dialogInterface, i) -> {
                    isPeriodDialogShown = false;
                    listener.onConfirm(true); // 次期
                });
        datePickerBuilder.setNegativeButton(
                AppUtil.monthRangeLabel(originalPeriod),
                (dialogInterface, i) -> {
                    isPeriodDialogShown = false;
                    listener.onConfirm(false); // 原始期別
                });

        Dialog datePickerDialog = datePickerBuilder.create();
        // The static flag lets only one of these dialogs show at a time across all callers: while
        // it is true, further calls build a dialog and drop it unshown. It is set only after a
        // successful show, so a call from a non-Activity or finishing host leaves it false.
        if (context instanceof Activity && !((Activity) context).isFinishing() && !isPeriodDialogShown) {
            datePickerDialog.show();
            isPeriodDialogShown = true;
        }
    }

    /**
     * Second step of rebinding, also reached from showRebindDialog. The context is not checked
     * before show, and the yes handler casts it to MainActivity, so it must be one. No does
     * nothing but close.
     */
    public static void showRemoveBarcodeDialog(Context context) {

        //建立dialog
        final Dialog dialog = createCenteredDialog(context, R.layout.dialog_two_option);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_msg = dialog.findViewById(R.id.tv_msg);
        TextView tv_left = dialog.findViewById(R.id.tv_left);
        TextView tv_right = dialog.findViewById(R.id.tv_right);
        tv_title.setText("系統提示");
        tv_msg.setText("確定要移除條碼並重新綁定嗎？");
        tv_left.setText("否");
        tv_right.setText("是");
        tv_left.setOnClickListener(view -> {
            dialog.dismiss();
        });

        tv_right.setOnClickListener(view -> {
            // On yes, the analytics event is logged first, then the carrier is unbound and the
            // barcode tab selected on the activity, and only after that is the dialog closed.
            Analytics.logEvent(context, "重新綁定載具");

            MainActivity activity = (MainActivity) context;
            activity.unbindBarcodeCarrier();
            activity.selectBarcodeTab();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Fixed thank-you message from a string resource. The close icon and the confirm text share
     * one handler, so both show the same toast and close the dialog.
     */
    public static void showThanksDialog(final Activity activity) {
        final Dialog dialog = createCenteredDialog(activity, R.layout.dialog_custom_msg);
        TextView title = dialog.findViewById(R.id.tv_title);
        TextView msg = dialog.findViewById(R.id.tv_msg);
        ImageView close_image = dialog.findViewById(R.id.iv_close);
        TextView confirm = dialog.findViewById(R.id.tv_confirm);

        //set message
        title.setText("系統提示");
        String customMsg = activity.getResources().getString(R.string.remove_diamond_msg);
        msg.setText(customMsg);
        confirm.setText("好的");


        //set button click event
        View.OnClickListener listener = view -> {
            // The toast appears on every tap even if the host is destroyed; only the dismiss is
            // skipped in that case.
            Toast.makeText(activity, "感謝支持發票集點王！", Toast.LENGTH_SHORT).show();
            if (!AppHelper.isActivityDestroyed(activity)) {
                dialog.dismiss();
            }
        };
        close_image.setOnClickListener(listener);
        confirm.setOnClickListener(listener);

        //show dialog
        if (!AppHelper.isActivityDestroyed(activity)) {
            dialog.show();
        }
    }

    /**
     * Offline notice, cancelable, with either button closing it. The dialog is built before the
     * isFinishing check.
     */
    public static void showOfflineDialog(final Activity activity) {
        androidx.appcompat.app.AlertDialog.Builder offlineDlgBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        offlineDlgBuilder.setTitle("無網路連線");
        offlineDlgBuilder.setMessage("部分數據可能無法在離線時正確顯示");
        offlineDlgBuilder.setPositiveButton("前往設定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system settings screen with request code 404, so the result returns to
                // this activity's onActivityResult under that code.
                activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 404);
                dialog.cancel();
            }
        });
        offlineDlgBuilder.setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        offlineDlgBuilder.setCancelable(true);

        Dialog offlineDialog = offlineDlgBuilder.create();

        if (activity.isFinishing()) return;
        offlineDialog.show();
    }

    /**
     * Summarises newly arrived invoices for the current period and the two periods before it. Each
     * earlier period is stepped back from the one after it via getPreviousPeriodKey. A count of
     * zero or below leaves its line out.
     */
    public static void showNewInvoiceNotice(
            Context context,
            int t_newInvCount,
            int y_newInvCount,
            int t_minus_one_newInvCount
    ) {

        androidx.appcompat.app.AlertDialog.Builder newinvoice_msg_builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        newinvoice_msg_builder.setTitle("提示");
        newinvoice_msg_builder.setCancelable(true);

        String t_date = AppUtil.getCurrentPeriod();
        String y_date = AppUtil.getPreviousPeriodKey(t_date);
        String t_minus_one_date = AppUtil.getPreviousPeriodKey(y_date);

        String msg = "您有新發票進來囉～\n";
        if (t_newInvCount > 0) {
            // This branch replaces msg with the same header plus a line, which amounts to
            // appending. For example, counts 2, 0 and 5 give the header, the current range with 2,
            // then the range two periods back with 5, with no newline after that last line. All
            // three at zero leave only the header.
            msg = "您有新發票進來囉～\n" + AppUtil.toMonthRange(t_date) + " 共 " + t_newInvCount + " 張\n";
        }
        if (y_newInvCount > 0) {
            msg += AppUtil.toMonthRange(y_date) + " 共 " + y_newInvCount + " 張\n";
        }
        if (t_minus_one_newInvCount > 0) {
            msg += AppUtil.toMonthRange(t_minus_one_date) + " 共 " + t_minus_one_newInvCount + " 張";
        }
        newinvoice_msg_builder.setMessage(msg);
        // The handler is empty because AlertDialog already closes on a button tap.
        newinvoice_msg_builder.setPositiveButton("我知道了", (dialogInterface, i) -> {
        });
        Dialog newinvoice_msg_dialog = newinvoice_msg_builder.create();

        if (context instanceof Activity && !((Activity) context).isFinishing()) {

            newinvoice_msg_dialog.show();
        }
    }

    /**
     * Sync summary for the given month value. It is not cancelable, so the OK button is its only
     * exit.
     */
    public static void showSyncCompleteDialog(Context context, String month, int count) {
        androidx.appcompat.app.AlertDialog.Builder sync_complete_msg_builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        sync_complete_msg_builder.setTitle("提示");
        sync_complete_msg_builder.setCancelable(false);

        String msg = AppUtil.toMonthRange(month) + " 發票同步完成囉～\n";
        // A count of zero or below keeps only the completion line. Larger counts add a total line;
        // for example, 3 adds a line stating 3 invoices.
        if (count > 0) {
            msg += "一共 " + count + " 張\n";
        }
        sync_complete_msg_builder.setMessage(msg);
        sync_complete_msg_builder.setPositiveButton("我知道了", (dialogInterface, i) -> {
        });
        Dialog sync_complete_msg_dialog = sync_complete_msg_builder.create();

        if (context instanceof Activity && !((Activity) context).isFinishing()) {

            sync_complete_msg_dialog.show();
        }
    }

    /**
     * The boolean's meaning is set per dialog: confirm versus close, top versus bottom, next
     * versus original period, or, in showDropInvoiceDialog, the checkbox state.
     */
    public interface IOnConfirmedListener {
        void onConfirm(boolean confirmed);
    }

    /**
     * The int's values are chosen per dialog: 0 for a close icon and 1 or 2 for the two options in
     * the fixed layouts, or caller-supplied numbers in showIos3OptionDialog.
     */
    public interface IOnChoiceListener {
        void onChoiceSelected(int choiceNum);
    }
}
