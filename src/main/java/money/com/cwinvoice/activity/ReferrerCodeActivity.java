/*
 * Shows the user's own referral code with copy and share actions, plus a row for entering a
 * friend's code, and keeps both in step with referral state held by ReferrerHelper. onCreate binds
 * the views, applies theme colors and fills them from stored data; onResume then refetches status
 * whenever the network is up, or shows a blocking dialog when it is not. A submitted friend code
 * goes through acceptReferrerCode to onReferrerResult, which on success switches to the share-only
 * layout and on failure refetches status. The codeMissing flag decides whether fetches show
 * progress and whether a failed fetch raises an error dialog.
 */
package money.com.cwinvoice.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.feature.ReferrerDialog;
import app.feature.ReferrerHelper;
import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.feature.SoundPlayer;
import app.prefs.StringCipher;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;

import org.json.JSONObject;

public class ReferrerCodeActivity extends Activity {
    public static final String TAG = ReferrerCodeActivity.class.getSimpleName();
    /**
     * Created again by each submit click, and by fetchReferrerStatus while codeMissing; it stays
     * null until one of those runs, so callbacks check it before dismissing.
     */
    public ProgressDialog progressDialog;
    public RelativeLayout toolbar;
    public ImageView toolbarWallpaper;
    public RelativeLayout mainLayout;
    public ReferrerDialog referrerDialog;
    public ImageView backButton;
    public TextView referrerCodeText;

    public TextView referrerCodeLabel;
    public TextView shareDescription;
    public RelativeLayout inputButton;
    public RelativeLayout lineShareFull;
    public RelativeLayout inputLayout;
    public ImageView sendCodeIcon;
    public TextView inputLabel;
    public TextView friendAmountText;
    public TextView friendCodeLabel;
    public EditText referrerCodeInput;
    /**
     * True when no referral code was stored at creation, and cleared by the first successful
     * fetch. While it is true, fetches show a progress dialog and failures show the network-error
     * dialog, so later background refreshes stay silent.
     */
    public boolean codeMissing = false;
    public SoundPlayer soundPlayer;
    public TextView referrerDescription;
    public RelativeLayout lineShareHalf;

    /**
     * Attached to both the full-width and the half-width share buttons.
     */
    public View.OnClickListener shareClickListener = v -> onShareClick(v);
    public View.OnClickListener copyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns early when AppHelper reports the tap as debounced, so a rapid repeat neither
            // copies nor logs.
            if (AppHelper.isShortTapDebounced()) return;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies the displayed text rather than reading ReferrerHelper, so before the views
            // are filled it copies whatever the layout shows.
            ClipData clip = ClipData.newPlainText("Copied Text", referrerCodeText.getText().toString());
            clipboard.setPrimaryClip(clip);

            AppHelper.showToast(ReferrerCodeActivity.this, "分享碼已複製至剪貼簿");
            Analytics.logEvent(ReferrerCodeActivity.this, "複製分享碼至剪貼簿");
        }
    };
    /**
     * Leaves input mode and restores the layout for the current follow state: the full-width share
     * button when already followed, otherwise the half share button plus the input button.
     */
    public View.OnClickListener inputToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            // Focus is cleared after hideKeyboard because hideKeyboard needs the focused view's
            // window token.
            referrerCodeInput.clearFocus();
            inputLayout.setVisibility(View.INVISIBLE);
            if (ReferrerHelper.isFollowed(ReferrerCodeActivity.this)) {
                lineShareFull.setVisibility(View.VISIBLE);
            } else {
                lineShareHalf.setVisibility(View.VISIBLE);
                inputButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private void showTimeoutToast() {
        AppHelper.showMessageIfActive(this, "連線逾時，請稍候再試！");
    }

    /**
     * Every view must be found before applyThemeColors and bindListeners, which dereference them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme overlay is applied before setContentView so that inflation uses its
        // attributes.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_referrer_code);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        toolbarWallpaper = (ImageView) findViewById(R.id.iv_toolbar_wallpaper);
        mainLayout = (RelativeLayout) findViewById(R.id.rl_main);
        backButton = (ImageView) findViewById(R.id.iv_back);
        lineShareFull = (RelativeLayout) findViewById(R.id.btn_line_share_full);
        sendCodeIcon = (ImageView) findViewById(R.id.iv_send_code);
        referrerCodeText = (TextView) findViewById(R.id.tv_referrer_code);
        inputButton = (RelativeLayout) findViewById(R.id.btn_input_referrer);
        inputLabel = (TextView) findViewById(R.id.label_input_referrer);
        referrerCodeLabel = (TextView) findViewById(R.id.label_referrer_code);
        shareDescription = (TextView) findViewById(R.id.tv_description_share);
        friendAmountText = (TextView) findViewById(R.id.tv_amount_friend);
        inputLayout = (RelativeLayout) findViewById(R.id.rl_input_referrer);
        friendCodeLabel = (TextView) findViewById(R.id.label_friend_code);
        referrerCodeInput = (EditText) findViewById(R.id.edit_referrer_code);
        referrerDescription = (TextView) findViewById(R.id.label_description_referrer_code);
        lineShareHalf = (RelativeLayout) findViewById(R.id.btn_line_share_half);

        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
        applyThemeColors();

        soundPlayer = new SoundPlayer(this);
        // The dialog takes the sound player, so the player must be created first.
        referrerDialog = new ReferrerDialog(this, soundPlayer);
        // The point value is read once at creation and is not refreshed after a fetch.
        shareDescription.setText("朋友輸入你的分享碼, 就賺" + ReferrerHelper.getSharePoint(this) + "點!");

        Spannable portion = new SpannableString("\n說明：\n" +
                "1. 將自己的邀請碼提供給好友\n" +
                "2. 好友註冊時輸入邀請碼\n" +
                "3. 雙方獲得點數\n\n" +
                "分享碼限制：\n" +
                "1. 嚴禁在各遊戲、App Store等評論頁或粉絲團洗版推廣，如經檢舉，邀請點數視同無效\n" +
                "2. 請勿於發票集點王評論頁留下邀請碼，違者將追回點數\n");
        // The span covers characters 46 through 51 of the literal, with the end exclusive, so
        // editing any text before them shifts which characters turn red.
        portion.setSpan(new ForegroundColorSpan(Color.RED), 46, 52, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        referrerDescription.setText(portion, TextView.BufferType.SPANNABLE);

        String codeStr = ReferrerHelper.getReferrerCode(this);

        if (codeStr.isEmpty()) {
            // not received share code yet
            codeMissing = true;
        } else {
            // Shows the cached code and count at once; the fetch in onResume refreshes them later.
            refreshViewsAsync();
        }

        // Initial layout: followed users get only the full-width share button, others get the
        // half-width share button beside the input button.
        if (ReferrerHelper.isFollowed(this)) {
            lineShareFull.setVisibility(View.VISIBLE);
        } else {
            inputButton.setVisibility(View.VISIBLE);
            lineShareHalf.setVisibility(View.VISIBLE);
        }

        bindListeners();
        Analytics.logEvent(ReferrerCodeActivity.this, "開啟設定好友分享頁");
    }

    private void dismissProgress() {
        progressDialog.dismiss();
    }

    /**
     * Callback of fetchReferrerStatus. On success it redraws the helper's stored values and clears
     * codeMissing. On failure it shows the error dialog only while no code has ever loaded. The
     * response object is not read here.
     */
    private void onReferralFetched(boolean isOk, JSONObject object) {
        if (progressDialog != null && progressDialog.isShowing()) {
            runOnUiThread(() -> dismissProgress());
        }
        if (isOk) {
            refreshViewsAsync();
            codeMissing = false;
        } else {
            // only show when first time load of view
            if (codeMissing) {
                showNetworkError("請確保網路連線正常或稍後再試！");
            }
        }
    }

    /**
     * Submits a non-empty code unless the second-tap debounce fires, and unlike onSubmitClick it
     * opens no progress dialog. Returning true consumes the editor action in every case, including
     * an empty field.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        hideKeyboard();
        if (!referrerCodeInput.getText().toString().isEmpty() && !AppHelper.isSecondTapDebounced()) {
            acceptReferrerCode();
        }
        return true;
    }

    /**
     * Does nothing on empty input or a debounced tap; otherwise it shows a cancelable progress
     * dialog before submitting, and onReferrerResult dismisses it.
     */
    private void onSubmitClick(View v) {
        if (referrerCodeInput.getText().toString().isEmpty()) return;
        if (AppHelper.isShortTapDebounced()) return;
        progressDialog = new ProgressDialog(ReferrerCodeActivity.this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("請稍候");
        progressDialog.show();
        acceptReferrerCode();
    }

    /**
     * runOnUiThread runs the update at once on the UI thread or posts it from any other thread, so
     * network callbacks can call this.
     */
    public final void refreshViewsAsync() {
        runOnUiThread(() -> updateReferrerViews());
    }

    /**
     * Skips when the activity is finishing, so views are not touched after finish.
     */
    public final void showShareStateSafe() {
        if (isFinishing()) return;
        runOnUiThread(() -> showShareState());
    }

    /**
     * Hides the whole entry row and shows the full share button. The half share and input buttons
     * keep whatever visibility they had.
     */
    private void showShareState() {
        inputLayout.setVisibility(View.GONE);
        sendCodeIcon.setVisibility(View.GONE);
        referrerCodeInput.setVisibility(View.GONE);
        lineShareFull.setVisibility(View.VISIBLE);
    }

    /**
     * Opens RefereeActivity when the follower count is non-zero; with zero it shows an invite
     * toast instead.
     */
    private void onInviteFriendClick(View v) {
        Analytics.logEvent(ReferrerCodeActivity.this, "點擊設定好友分享頁推薦朋友");
        if (ReferrerHelper.getFollowersAmount(this) != 0) {
            Intent intent = new Intent(this, RefereeActivity.class);
            startActivity(intent);
        } else {
            AppHelper.showToast(this, "邀請朋友一起來對發票、集點數、換獎品吧！");
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Runs on the UI thread after a code is accepted: it shows the referrer dialog and moves to
     * share-only mode.
     */
    private void onBindSuccess() {
        referrerDialog.show();
        showShareStateSafe();
    }

    /**
     * Callback of acceptReferrerCode. A failure with a null object is treated as a timeout and
     * only toasts. A failure with a body refetches status, then shows the server's message field
     * as a long toast. A missing message field throws JSONException, which is caught below with
     * any other exception and logged to Crashlytics.
     */
    private void onReferrerResult(boolean isOk, JSONObject object) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            hideKeyboard();
            if (isOk) {
                runOnUiThread(() -> onBindSuccess());
                Analytics.logEvent(ReferrerCodeActivity.this, "設定好友分享頁輸入分享碼成功");
            } else {
                if (object == null) {
                    // Delays the toast by 500 ms; the return skips the refetch and analytics for
                    // this case.
                    new Handler().postDelayed(() -> showTimeoutToast(), 500);
                    return;
                }
                fetchReferrerStatus();
                Analytics.logEvent(ReferrerCodeActivity.this, "設定好友分享頁輸入分享碼失敗");

                String message = object.getString("message");
                runOnUiThread(() -> showToastDelayed(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    /**
     * Reloads referral info with the stored access token, which defaults to an empty preference
     * value when absent and is passed through decryption as is. The progress dialog appears only
     * while codeMissing.
     */
    public final void fetchReferrerStatus() {
        if (codeMissing) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setMessage("請稍候");
            progressDialog.show();
        }
        String token = StringCipher.decryptAes("", AppHelper.getStringPref(this, "keyCWC_access_token", ""));
        ReferrerHelper.fetchReferrerInfo(ReferrerCodeActivity.this, token, (success, response) -> onReferralFetched(success, response));
    }

    /**
     * Enters input mode by hiding the input and half share buttons, then showing and focusing the
     * entry row; inputToggleListener reverses this.
     */
    private void onInputButtonClick(View v) {
        inputButton.setVisibility(View.INVISIBLE);
        lineShareHalf.setVisibility(View.INVISIBLE);
        inputLayout.setVisibility(View.VISIBLE);
        referrerCodeInput.requestFocus();
    }

    /**
     * Sends the field text without validation, since both callers check for emptiness first.
     */
    public final void acceptReferrerCode() {
        String token = StringCipher.decryptAes("", AppHelper.getStringPref(this, "keyCWC_access_token", ""));
        InvoiceApi.submitReferrerCode(this, token, referrerCodeInput.getText().toString(), (success, response) -> onReferrerResult(success, response));
    }

    /**
     * Must run on the UI thread, which is why callers go through refreshViewsAsync. A followed
     * user is also switched to share-only mode.
     */
    private void updateReferrerViews() {
        referrerCodeText.setText(ReferrerHelper.getReferrerCode(this));
        friendAmountText.setText("已推薦朋友：" + ReferrerHelper.getFollowersAmount(this));
        if (ReferrerHelper.isFollowed(this)) {
            showShareStateSafe();
        }
    }

    private void onShareClick(View v) {
        if (ReferrerHelper.getReferrerCode(this).isEmpty()) return;
        Analytics.logEvent(ReferrerCodeActivity.this, "點擊設定好友分享頁分享");

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ReferrerHelper.buildShareUrl(this)));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android"));
            startActivity(intent);
        }

    }

    /**
     * Positive button: it opens system Settings, then closes the dialog.
     */
    private void openSettings(DialogInterface di, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        startActivity(intent);
        di.dismiss();
    }

    /**
     * Negative button: without a stored code it also finishes the activity, while with one the
     * user stays on the cached view.
     */
    private void onDialogClose(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (ReferrerHelper.getReferrerCode(this).isEmpty()) {
            finish();
        }
    }

    /**
     * Because the dialog is non-cancelable, back or outside taps cannot dismiss it and one of the
     * two buttons must be chosen. It is shown through runOnUiThread, so callbacks may call this.
     */
    public final void showNetworkError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReferrerCodeActivity.this);
        builder.setTitle("網路連線異常");
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("前往設定", (dialogInterface, i) -> openSettings(dialogInterface, i));
        builder.setNegativeButton("關閉", (dialogInterface, i) -> onDialogClose(dialogInterface, i));

        runOnUiThread(() -> builder.create().show());
    }

    /**
     * With no focused view, the keyboard is left alone.
     */
    public final void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showToast(String msg) {
        AppHelper.showLongMessageIfActive(this, msg);
    }

    /**
     * Callers run this inside runOnUiThread, so the new Handler uses the main looper and the toast
     * follows 500 ms later.
     */
    private void showToastDelayed(String msg) {
        new Handler().postDelayed(() -> showToast(msg), 500);
    }

    public final void bindListeners() {
        referrerCodeText.setOnClickListener(copyClickListener);
        lineShareFull.setOnClickListener(shareClickListener);
        lineShareHalf.setOnClickListener(shareClickListener);
        // mainLayout is this same rl_main view, and a view keeps only its last click listener, so
        // the next line's listener replaces this one.
        findViewById(R.id.rl_main).setOnClickListener(inputToggleListener);
        mainLayout.setOnClickListener(v -> onMainLayoutClick(v));
        backButton.setOnClickListener(v -> onBackClick(v));
        sendCodeIcon.setOnClickListener(v -> onSubmitClick(v));
        friendAmountText.setOnClickListener(v -> onInviteFriendClick(v));
        referrerCodeInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        inputButton.setOnClickListener(v -> onInputButtonClick(v));
    }

    private void onMainLayoutClick(View v) {
        // Closes the entry row as well; this listener replaces inputToggleListener on rl_main.
        inputToggleListener.onClick(v);
    }

    /**
     * Recolors the code text, labels, send icon and input backgrounds for themeIndex values 1, 0,
     * 2, -3, -4 and -5. Any other index keeps the layout's own styling. Blue and green follow the
     * current primary color, pink and special use fixed resources, and the holiday themes color
     * labels with an accent.
     */
    public final void applyThemeColors() {
        if (ThemeManager.themeIndex == 1) {
            // pink theme
            referrerCodeText.setTextColor(ContextCompat.getColor(this, R.color.tab_txt_selected_pink));
            inputLabel.setTextColor(ContextCompat.getColor(this, R.color.tab_txt_selected_pink));
            friendCodeLabel.setTextColor(ContextCompat.getColor(this, R.color.tab_txt_selected_pink));
            sendCodeIcon.setImageResource(R.drawable.right_red);
            inputButton.setBackgroundResource(R.drawable.rounded_border_button_referrer_pink);
            inputLayout.setBackgroundResource(R.drawable.rounded_border_button_referrer_pink);
        } else if (ThemeManager.themeIndex == 0) {
            // blue theme
            referrerCodeText.setTextColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
            inputLabel.setTextColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
            friendCodeLabel.setTextColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
            sendCodeIcon.setImageResource(R.drawable.right_blue);
            inputButton.setBackgroundResource(R.drawable.rounded_border_button_referrer_blue);
            inputLayout.setBackgroundResource(R.drawable.rounded_border_button_referrer_blue);
        } else if (ThemeManager.themeIndex == 2) {
            // green theme
            referrerCodeText.setTextColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
            inputLabel.setTextColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
            friendCodeLabel.setTextColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
            sendCodeIcon.setImageResource(R.drawable.right_green);
            inputButton.setBackgroundResource(R.drawable.rounded_border_button_referrer_green);
            inputLayout.setBackgroundResource(R.drawable.rounded_border_button_referrer_green);
        } else if (ThemeManager.themeIndex == -3) {
            // special theme
            referrerCodeText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkSpecial));
            inputLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkSpecial));
            friendCodeLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkSpecial));
            // The special and holiday themes reuse the green send icon.
            sendCodeIcon.setImageResource(R.drawable.right_green);
            inputButton.setBackgroundResource(R.drawable.rounded_border_button_referrer_special);
            inputLayout.setBackgroundResource(R.drawable.rounded_border_button_referrer_special);
        } else if (ThemeManager.themeIndex == -4) {
            // christmas theme
            referrerCodeText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkChristmas));
            inputLabel.setTextColor(ContextCompat.getColor(this, R.color.colorAccentChristmas));
            friendCodeLabel.setTextColor(ContextCompat.getColor(this, R.color.colorAccentChristmas));
            sendCodeIcon.setImageResource(R.drawable.right_green);
            inputButton.setBackgroundResource(R.drawable.rounded_border_button_referrer_christmas);
            inputLayout.setBackgroundResource(R.drawable.rounded_border_button_referrer_christmas);
        } else if (ThemeManager.themeIndex == -5) {
            // happy new year theme
            referrerCodeText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkNewYear));
            inputLabel.setTextColor(ContextCompat.getColor(this, R.color.colorAccentNewYear));
            friendCodeLabel.setTextColor(ContextCompat.getColor(this, R.color.colorAccentNewYear));
            sendCodeIcon.setImageResource(R.drawable.right_green);
            inputButton.setBackgroundResource(R.drawable.rounded_border_button_referrer_newyear);
            inputLayout.setBackgroundResource(R.drawable.rounded_border_button_referrer_newyear);
        }
    }

    /**
     * Runs on every return to the page, so status is refetched each time the network is up.
     * Offline, the message depends on the stored code: without one the feature needs a connection,
     * and with one only fresh results do.
     */
    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreenView(this, "好友分享頁面");

        if (AppHelper.isNetworkAvailable(this)) {
            fetchReferrerStatus();
        } else {
            String err = ReferrerHelper.getReferrerCode(this).isEmpty() ?
                    "須連接網路才可以使用分享碼功能並獲得點數"
                    : "當前無網路連線，欲得知最新結果請開啟網路";
            showNetworkError(err);
        }
    }
}
