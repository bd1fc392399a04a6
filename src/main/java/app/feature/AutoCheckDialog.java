/*
 * Drives the result screens of an automatic or repeated invoice prize check: a waiting dialog that
 * can't be cancelled and has a spinning image while invoices are checked, then one prize dialog
 * per kept winning invoice or a single no-prize dialog. setResults is the hand-off from waiting to
 * results. It refills winningItems and opens the first result dialog. The close icon or back key
 * of each result dialog then calls showNextOrFinish, which steps currentIndex to the next winner
 * or reports to the listener. Every show method replaces the shared dialog field, and sounds go
 * through one SoundPlayer on delayed Handler posts.
 */
package app.feature;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.prefs.AppHelper;
import app.prefs.AppUtil;
import app.prefs.Analytics;

import java.util.ArrayList;
import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.bean.Item;

/*
 * 自動對獎Dialog
 */
public class AutoCheckDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    public static final String TAG = AutoCheckDialog.class.getCanonicalName();

    public Context context;
    public AutoCheckListener listener;
    public Dialog dialog;  // 對獎的dialog (中獎/沒中獎/對獎中)
    public List<Item> winningItems; // 已中獎發票
    /**
     * Starting step count for spin; each step is one full turn lasting 22 ms per remaining step,
     * so 27 gives turns from 594 ms down to 176 ms.
     */
    public int spinCount = 27;
    public SoundPlayer soundPlayer;
    public String drawPeriod;
    /**
     * -1 until a result dialog has been shown; afterwards the index of the winning invoice on
     * screen (0 also for the no-prize dialog), which showNextOrFinish advances and the close
     * analytics use to pick their label.
     */
    public int currentIndex = -1;
    public int scannedCount; //總掃描發票數
    /**
     * In the shown code this only switches the analytics event labels between the automatic-check
     * and re-check variants.
     */
    public boolean autoMode = true; // true:自動對獎 false:重新對獎
    public boolean pending = false;
    public ImageButton shareButton;
    public ImageView closeButton;

    // 中獎Dialog回報
    public interface AutoCheckListener {
        /**
         * Called once the result sequence ends, with the final currentIndex: the number of winners
         * after the last prize dialog, 0 after the no-prize dialog, or -1 if no result dialog was
         * shown.
         */
        void onPrizeShown(int prizeIndex);
        /**
         * Called after a share button click has passed the captured view to the share helper.
         */
        void onShareClicked();
    }

    /**
     * Only stores its arguments and creates the SoundPlayer; no dialog exists until a show method
     * runs, so getMainScene and maskInvoiceNumber need one of those first.
     */
    public AutoCheckDialog(Context context, String drawPeriod, AutoCheckListener listener) {
        this.context = context;
        this.listener = listener;
        this.drawPeriod = drawPeriod;
        this.winningItems = new ArrayList<>();

        soundPlayer = new SoundPlayer(context);
    }

    /**
     * Runs after a result dialog is closed. With 3 winners and currentIndex 1, the increment gives
     * 2, so the third prize dialog opens after 500 ms. At index 2 the increment gives 3, which
     * fails the bound, and the listener receives 3.
     */
    public final void showNextOrFinish() {
        if (currentIndex > -1) {
                // The size check comes first, so with no winners the increment is skipped and the
                // listener gets the unchanged index.
                if((winningItems.size()>0) && (++currentIndex<winningItems.size())) {
                    new Handler().postDelayed(()->showSavedWinDialog(), 500);
                } else {
                    listener.onPrizeShown(currentIndex);
                }
        } else {
            listener.onPrizeShown(currentIndex);
        }
    }

    /**
     * The three scan callbacks all start the background music; they are posted 250 ms after a
     * waiting dialog is requested, and the music is paused again when a result dialog is built.
     */
    private void afterScanStart() {
        soundPlayer.playMusic();
    }

    private void afterScanUpdate() {
        soundPlayer.playMusic();
    }

    private void afterEInvoiceScan() {
        soundPlayer.playMusic();
    }

    /**
     * Appends to winningItems without clearing it. Only items whose donate mark is "0" are kept,
     * so donated winners (mark "1") and any other mark never get a prize dialog or count in the
     * totals.
     */
    public final void collectPrizes(List<Item> items) {
        for (Item item : items) {
            if(item.getDonateMark().equals("0")) {
                winningItems.add(item);
            } else {
                if (item.getDonateMark().equals("1"))
                {
                    // 捐贈的中獎發票不顯示
                }
            }
        }
    }

    /**
     * Returns the scene view of whichever dialog is current, with the invoice number unmasked; the
     * no-prize share captures this.
     */
    public View getMainScene() {
        return dialog.findViewById(R.id.rl_main_scene);
    }

    /**
     * Masks the invoice text in place on the current dialog, then returns the same scene view as
     * getMainScene, so the shared picture of a prize dialog hides the number. The mask stays on
     * the visible dialog afterwards.
     */
    public View maskInvoiceNumber() {
        TextView tv_invoice = dialog.findViewById(R.id.tv_invoice);

        if(tv_invoice!=null) {
            String s = tv_invoice.getText().toString();
            // Each uppercase letter, hyphen and five digits becomes six asterisks; for example
            // "AB-12345678" turns into "A******678". Text without that pattern is left unchanged.
            String invoiceMasked = s.replaceAll("[A-Z]-[0-9]{5}", "******");
            tv_invoice.setText(invoiceMasked);
        }
        else
        {
            Analytics.logDebugEvent(context,"[AutoCheckHelper] tv_invoice == null");
        }
        return dialog.findViewById(R.id.rl_main_scene);
    }

    /**
     * Fires on the back key, because result dialogs are cancelable, though not by outside touches.
     * It then follows the same path as the close icon.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if(!AppHelper.isActivityDestroyed((Activity)context)) {
            dialog.dismiss();
        }
        // A currentIndex above -1 means a result dialog was shown, so the label is chosen by
        // autoMode; otherwise the scan label is logged.
        Analytics.logEvent(context, (currentIndex>-1)?(autoMode?"自動對獎結束畫面（back）":"重新對獎結束畫面（back）"):"掃描中獎結束畫面（back）");
        showNextOrFinish();
    }

    @Override
    public void onClick(View view) {
        // Only the close icon is wired to this listener; each share button has its own anonymous
        // listener.
        if (view.getId() == R.id.tv_close) {
            if(!AppHelper.isActivityDestroyed((Activity)context)) {
                dialog.dismiss();
            }
            Analytics.logEvent(context, (currentIndex>-1)?(autoMode?"自動對獎結束畫面（icon）":"重新對獎結束畫面（icon）"):"掃描中獎結束畫面（icon）");
            showNextOrFinish();
        }
    }

    /**
     * Rotates the target once around its centre. On animation end it calls itself with one step
     * fewer until the step count reaches 8, so each turn is shorter and the spin speeds up before
     * stopping.
     */
    public void spin(final View target, final int remaining) {

        Animation rotateAnimation = new RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        // Duration is linear in the step count: 27 steps give 594 ms, 9 steps give 198 ms.
        rotateAnimation.setDuration(remaining * 22);
        rotateAnimation.setInterpolator(context, android.R.interpolator.linear);
        target.startAnimation(rotateAnimation);

        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Steps 27 down to 8 are all played, 20 turns lasting 22 × 350 = 7700 ms in total.
                // After the turn for step 8 no new animation starts.
                if (remaining > 8) {
                    spin(target, remaining - 1);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Builds and shows the dialog for a check with no kept winners. The winners line reads
     * winningItems.size(), which is 0 when reached through setResults. The new dialog is stored in
     * the dialog field and returned.
     */
    public final Dialog showNoPrizeDialog(boolean hasSharedPhoto, boolean isLoggedIn) {

        if (!AppHelper.isActivityDestroyed((Activity) context)){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPlayer.playNoSound();
                }
            }, 500);
        }

        // Music stops right away, while the no-prize sound follows 500 ms later, and only if the
        // activity was alive when it was posted.
        soundPlayer.pauseMusic();
        // Setting 0 instead of leaving -1 makes closing this dialog log the result label and
        // report 0 through showNextOrFinish.
        currentIndex=0; //for lose

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_autocheck_no);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationScaleInFadeOut;
        // Back cancels and reaches onCancel; outside touches are ignored, so only back or the
        // close icon end it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_description_first = dialog.findViewById(R.id.tv_description_first);
        TextView tv_description_second = dialog.findViewById(R.id.tv_description_second);
        TextView tv_description_third = dialog.findViewById(R.id.tv_description_third);
        TextView tv_hint = dialog.findViewById(R.id.tv_hint);
        shareButton = dialog.findViewById(R.id.btn_share_fb);
        closeButton = dialog.findViewById(R.id.tv_close);

        StringBuffer sb;

        sb = new StringBuffer();
        sb.append(AppUtil.toMonthRange(drawPeriod));
        StringBuffer sb_description_first = sb;

        sb = new StringBuffer();
        sb.append("您一共掃了 ");
        sb.append(String.valueOf(scannedCount));
        sb.append(" 張發票");
        StringBuffer sb_description_second = sb;

        sb = new StringBuffer();
        sb.append("共對中 ");
        sb.append(String.valueOf(winningItems.size()));
        sb.append(" 張");
        StringBuffer sb_description_third = sb;

        tv_description_first.setText(sb_description_first);
        tv_description_second.setText(sb_description_second);
        tv_description_third.setText(sb_description_third);

        // The alternate share image is used only when the user is logged in and no photo has yet
        // been shared for this draw period, per the flag passed in.
        if(isLoggedIn == true && hasSharedPhoto == false) {
            shareButton.setImageResource(R.drawable.autocheck_share_qq_200);
        }else {
            shareButton.setImageResource(R.drawable.autocheck_share_qq);
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context is cast to MainActivity to reach its share helper; the flag is
                // cleared for this no-prize share, and the unmasked scene is captured.
                Analytics.logEvent(context, autoMode?"自動對獎點擊分享(沒中)":"重新對獎點擊分享(沒中)" );
                ((MainActivity) context).getShareHelper().photoWasShared = false;
                ((MainActivity) context).getShareHelper().sharePhoto(getMainScene());
                listener.onShareClicked();
            }
        });
        // Close and back both lead to showNextOrFinish through this object.
        closeButton.setOnClickListener(this);
        dialog.setOnCancelListener(this);

        // Nothing is shown if the activity is already destroyed, yet the dialog is still returned
        // and the event still logged.
        if(!AppHelper.isActivityDestroyed((Activity) context)) {
            dialog.show();
        }

        Analytics.logEvent(context, autoMode?"自動對獎跳出沒中畫面":"重新對獎跳出沒中畫面" );

        return dialog;
    }

    /**
     * Switches from waiting to results. It stores the count shown in the text lines, rebuilds
     * winningItems from items, closes the showing dialog, then opens either the no-prize dialog or
     * the first prize dialog.
     */
    public void setResults(List<Item> items, int scannedCount) {

        Analytics.logEvent(context, autoMode?"自動對獎跳出結果":"重新對獎跳出結果" );

        this.scannedCount = scannedCount;

        //清除舊的list
        this.winningItems.clear();
        // Clearing first matters because collectPrizes only appends; a second call would otherwise
        // double the winners.
        collectPrizes(items);
        // Closes the dialog still showing, normally the waiting one, before a result dialog
        // replaces the field.
        if ((!AppHelper.isActivityDestroyed((Activity)context)) && dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog.dismiss();
        }

        // Both branches read the shared-photo flag from a preference keyed by the draw period,
        // defaulting to false.
        if (winningItems.size() == 0) {
            showNoPrizeDialog(AppHelper.getBooleanPref(context, "hadSharedPhoto" + drawPeriod, false), UserSession.isLoggedIn(context));
        } else {
            showWinDialog(0, AppHelper.getBooleanPref(context, "hadSharedPhoto" + drawPeriod, false), UserSession.isLoggedIn(context));
        }
    }

    /**
     * Posted from showNextOrFinish after currentIndex has been advanced, so it opens the prize
     * dialog for that index with fresh preference and login values.
     */
    private void showSavedWinDialog() {
        showWinDialog(currentIndex, AppHelper.getBooleanPref(context, "hadSharedPhoto" + drawPeriod, false), UserSession.isLoggedIn(context));
    }

    /**
     * Builds and shows the prize dialog for winningItems at index, which must lie in 0 to size-1
     * since the item is read directly. It also sets currentIndex to index so closing continues
     * from there.
     */
    public final Dialog showWinDialog(final int index, boolean hasSharedPhoto, boolean isLoggedIn) {
        if (!AppHelper.isActivityDestroyed((Activity) context)){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPlayer.playYesSound();
                }
            }, 500);
        }
        soundPlayer.pauseMusic();
        currentIndex = index;

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_autocheck_yes);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationScaleInFadeOut;
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        ImageView iv_prize = dialog.findViewById(R.id.iv_prize);
        TextView tv_invoice = dialog.findViewById(R.id.tv_invoice);
        TextView tv_description_first = dialog.findViewById(R.id.tv_description_first);
        TextView tv_description_second = dialog.findViewById(R.id.tv_description_second);
        TextView tv_description_third = dialog.findViewById(R.id.tv_description_third);
        this.shareButton = dialog.findViewById(R.id.btn_share_fb);
        this.closeButton = dialog.findViewById(R.id.tv_close);

        StringBuffer sb;

        sb = new StringBuffer();
        sb.append(AppUtil.toMonthRange(drawPeriod));
        StringBuffer sb_description_first = sb;

        sb = new StringBuffer();
        sb.append("您一共掃了 ");
        sb.append(String.valueOf(scannedCount));
        sb.append(" 張發票");
        StringBuffer sb_description_second = sb;

        sb = new StringBuffer();
        sb.append("共對中 ");
        sb.append(String.valueOf(winningItems.size()));
        sb.append(" 張發票");
        // Adds the 1-based position, so index 0 of 3 winners reads "共對中 3 張發票(第1張)".
        sb.append("(第"+(index+1)+"張)");
        StringBuffer sb_description_third = sb;

        String invoice = AppUtil.formatTaxId(winningItems.get(index).getInvoice());

        int icon = PrizeResources.getAutocheckImageRes(winningItems.get(index).getType());
        iv_prize.setImageResource(icon);
        tv_invoice.setText("發票："+invoice);
        tv_description_first.setText(sb_description_first);
        tv_description_second.setText(sb_description_second);
        tv_description_third.setText(sb_description_third);
        // Same rule as the no-prize dialog, using the prize-dialog share images.
        if(isLoggedIn == true && hasSharedPhoto == false) {
            shareButton.setImageResource(R.drawable.autocheck_share_yes_200);
        }else {
            shareButton.setImageResource(R.drawable.autocheck_share_yes);
        }
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the no-prize share, this sets the helper flag to true and captures the
                // view after maskInvoiceNumber has hidden the number.
                Analytics.logEvent(context, autoMode?"自動對獎點擊分享(有中)":"重新對獎點擊分享(有中)" );
                ((MainActivity) context).getShareHelper().photoWasShared = true;
                ((MainActivity) context).getShareHelper().sharePhoto(maskInvoiceNumber());
                listener.onShareClicked();
            }
        });
        closeButton.setOnClickListener(this);
        dialog.setOnCancelListener(this);

        if(!AppHelper.isActivityDestroyed((Activity)context)) {
            dialog.show();
        }

        Analytics.logEvent(context, autoMode?"自動對獎跳出中獎畫面":"重新對獎跳出中獎畫面" );

        return dialog;
    }

    /**
     * Shows the waiting dialog for paper invoices with an extra type line. It also starts the spin
     * and, after 250 ms, the music.
     */
    public void showPaperScanning(int scannedCount) {

        Analytics.logEvent(context, autoMode? "自動對獎對獎中" : "重新對獎對獎中" );

        if (!AppHelper.isActivityDestroyed((Activity) context)) {
            new Handler().postDelayed(() -> afterScanStart(), 250);
        }

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_autocheck_waiting);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeInScaleOut;
        // Neither back nor outside touches close a waiting dialog; it ends only when another
        // method dismisses it, such as setResults.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_description_first = dialog.findViewById(R.id.tv_description_first);
        TextView tv_description_second = dialog.findViewById(R.id.tv_description_second);
        TextView tv_type = dialog.findViewById(R.id.tv_type);

        ImageView iv_progress = dialog.findViewById(R.id.iv_progress);

        String description_first = AppUtil.toMonthRange(drawPeriod);
        String description_second = new StringBuilder().append("共掃").append(scannedCount).append("張").toString();
        String description_third = "加開專屬獎 對獎中";

        tv_description_first.setText(description_first);
        tv_description_second.setText(description_second);
        tv_type.setText(description_third);
        spin(iv_progress, spinCount);

        if(!AppHelper.isActivityDestroyed((Activity) context)) {
            dialog.show();
        }
    }

    /**
     * Rebuilds the waiting dialog with a new scanned count. Unlike the other waiting dialogs it
     * sets no type line, so tv_type keeps whatever the layout gives it.
     */
    public void showScanningProgress(int scannedCount) {

        Analytics.logEvent(context, autoMode? "自動對獎對獎中" : "重新對獎對獎中" );

        if (!AppHelper.isActivityDestroyed((Activity) context)) {
            new Handler().postDelayed(() -> afterScanUpdate(), 250);//play
        }
        // The earlier scanning dialog cannot be cancelled, so it is closed before its update.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_autocheck_waiting);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeInScaleOut;
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_description_first = dialog.findViewById(R.id.tv_description_first);
        TextView tv_description_second = dialog.findViewById(R.id.tv_description_second);

        ImageView iv_progress = dialog.findViewById(R.id.iv_progress);

        String description_first = AppUtil.toMonthRange(drawPeriod);
        String description_second = new StringBuilder().append("共掃").append(scannedCount).append("張").toString();

        tv_description_first.setText(description_first);
        tv_description_second.setText(description_second);
        spin(iv_progress, spinCount);

        if(!AppHelper.isActivityDestroyed((Activity) context)) {
            dialog.show();
        }
    }

    /**
     * Same waiting dialog as showPaperScanning, with the electronic-invoice label. spinCount is
     * read on each call, so every call restarts the spin from the full count.
     */
    public void showEInvoiceScanning(int scannedCount) {

        Analytics.logEvent(context, autoMode? "自動對獎對獎中" : "重新對獎對獎中" );

        if (!AppHelper.isActivityDestroyed((Activity) context)) {
            new Handler().postDelayed(() -> afterEInvoiceScan(), 250);//play
        }

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_autocheck_waiting);
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationFadeInScaleOut;
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_description_first = dialog.findViewById(R.id.tv_description_first);
        TextView tv_description_second = dialog.findViewById(R.id.tv_description_second);
        TextView tv_type = dialog.findViewById(R.id.tv_type);

        ImageView iv_progress = dialog.findViewById(R.id.iv_progress);

        String description_first = AppUtil.toMonthRange(drawPeriod);
        String description_second = new StringBuilder().append("共掃").append(scannedCount).append("張").toString();
        String description_third = "電子發票對獎中";

        tv_description_first.setText(description_first);
        tv_description_second.setText(description_second);
        tv_type.setText(description_third);
        spin(iv_progress, spinCount);

        if(!AppHelper.isActivityDestroyed((Activity) context)) {
            dialog.show();
        }
    }
}
