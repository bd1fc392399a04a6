/*
 * Runs a three-step screen for registering or binding a mobile invoice carrier barcode. The steps
 * are: bind with mobile number and verification code, request an SMS code with email and mobile,
 * or enter that SMS code. The starting step comes from the intent, and updateStepUi relabels the
 * same two inputs for each step, so what topInput and bottomInput hold depends on step. Submit
 * clicks validate the inputs into the mobile, email, verifyCode and captcha fields, then send them
 * through InvoiceApi with callbacks whose results are handled on the UI thread. When remote config
 * enables a captcha, its image is reloaded on step changes and error alerts, and its text goes
 * with each request. Success stores the code and a bound flag in preferences and finishes with
 * RESULT_OK, while a separate call shows a connection-status light.
 */
package money.com.cwinvoice.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import analysis.ui.CaptureFragment;
import app.feature.InvoiceApi;
import app.feature.RemoteConfigManager;
import app.feature.ThemeManager;
import app.feature.DialogUtils;
import app.invoice.CarrierManager;
import app.prefs.Analytics;
import app.prefs.AppHelper;

import money.com.cwinvoice.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EBarcodeRegisterAndBindActivity extends androidx.appcompat.app.AppCompatActivity {
    public TextView backView;
    /**
     * False until setupCaptcha reads remote config during initViews; while false, no captcha text
     * is validated or sent and refreshCaptcha does nothing.
     */
    public boolean captchaEnabled;
    public TextView captchaHint;
    public RelativeLayout captchaLayout;
    public ImageView captchaImage;
    public EditText captchaInput;
    public TextView forgetView;
    public TextView noReceiveView;
    /**
     * Created once in initViews and reused for every request; showing and dismissing both go
     * through runOnUiThread helpers.
     */
    public ProgressDialog progressDialog;
    public RelativeLayout toolbarLayout;
    public RelativeLayout topLayout;
    public EditText bottomInput;
    public TextView descriptionView;
    public TextView statusTextView;
    public Button okButton;
    public TextView titleView;
    /**
     * Current flow step, compared against MODE_BIND (0), MODE_REQUEST_CODE (1) and
     * MODE_VERIFY_CODE (2); any other value makes submit do nothing and leaves updateStepUi only
     * clearing the inputs.
     */
    public int step;
    public EditText topInput;
    /**
     * email, mobile and captcha are filled from the inputs by the validate methods or
     * onSubmitClick, then read when the request arguments are built, so they hold the last
     * submitted values.
     */
    public String email;
    public String mobile;
    public String captcha;
    /**
     * Last light value from the status check, set to 4 whenever that check fails.
     */
    public int lightStatus;

    /**
     * Can be called from any thread because the dismissal is posted to the UI thread; a failure to
     * post is only printed and logged to Crashlytics.
     */
    public final void hideProgress() {
        try
        {
            runOnUiThread(this::dismissProgressDialog);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    /**
     * Must run after initViews, since each listener is set on a view looked up there.
     */
    public final void bindClickListeners() {
        okButton.setOnClickListener(this::onSubmitClick);
        forgetView.setOnClickListener(this::openHelpPage);
        backView.setOnClickListener(this::onBackClick);
        noReceiveView.setOnClickListener(this::onNoVerifyCodeClick);
    }

    /**
     * Shares loginEinv with requestBind but reports through postLoginResult. The spinner is shown
     * before the captcha check, so the empty-captcha path hides it again before returning; captcha
     * was read from its input in onSubmitClick.
     */
    public final void requestLogin()
    {
        showProgressAsync("登入中...");
        HashMap<String, String> args = new HashMap<>();
        args.put("mobile", this.mobile);
        args.put("verifyCode", this.verifyCode);
        args.put("aaid", AppHelper.getStringPref(this, "aaid", ""));
        if (captchaEnabled)
        {
            if (captcha.isEmpty())
            {
                hideProgress();
                AppHelper.showToast(this,"請輸入圖形驗證碼");
                return;
            }
            args.put("uuid", AppHelper.getDeviceUuid(this));
            args.put("captcha", this.captcha);
        }
        // The callback result is forwarded to the UI thread by postLoginResult before any view is
        // touched.
        InvoiceApi.loginEinv(this, args, ((success, response) -> postLoginResult(success,response)));
    }

    /**
     * Called once from onCreate; every path through the result handler ends in showLightStatus.
     */
    public void checkLightStatus()
    {
        InvoiceApi.getEinvoiceStatus(((success, response) -> onLightStatusResult(success,response)));
    }

    /**
     * Maps the light value to a colour and text: 1 gives green, 4 gives red, and 2, 3 or any other
     * value such as 0 or 5 gives orange.
     */
    private void updateStatusView(int status)
    {
        switch (status)
        {
            case 1:
                this.statusLightView.setBackgroundResource(R.drawable.einv_status_circle_filled_green);
                this.statusTextView.setText("目前財政部申請條碼連線狀態：流暢");
                return;
            case 2:
            case 3:
            default:
                this.statusLightView.setBackgroundResource(R.drawable.einv_status_circle_filled_orange);
                this.statusTextView.setText("目前財政部申請條碼連線狀態：不穩");
                return;
            case 4:
                this.statusLightView.setBackgroundResource(R.drawable.einv_status_circle_filled_red);
                this.statusTextView.setText("目前財政部申請條碼連線狀態：中斷");
                return;
        }
    }

    /**
     * A success with statusCode 200 and light "1" shows 1. A failure, a non-200 status, a missing
     * key, a null response or a non-numeric light all end at 4, the last three through the
     * swallowed exception that drops to the final two lines.
     */
    private void onLightStatusResult(boolean success, JSONObject response)
    {
        if (success)
        {
            try
            {
                if (response.getInt("statusCode") == 200) {
                    this.lightStatus = Integer.parseInt(response.getString("light"));
                    showLightStatus(this.lightStatus);
                    return;
                } else {
                    this.lightStatus = 4;
                    showLightStatus(this.lightStatus);
                    return;
                }
            }
            catch (Exception ex) {}
        }
        this.lightStatus = 4;
        showLightStatus(this.lightStatus);
    }

    /**
     * Skips dismissal once the activity is finishing.
     */
    private void dismissProgressDialog()
    {
        if (isFinishing()) {
            return;
        }
        if (this.progressDialog != null && this.progressDialog.isShowing())
        {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it.
     */
    public final void showProgressAsync(final String message)
    {
        try
        {
            runOnUiThread(() -> showProgressDialog(message));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    /**
     * Runs on the UI thread; the message is updated on every call, but the dialog is only shown
     * when the activity is not finishing and the dialog is not already showing.
     */
    private void showProgressDialog(String message)
    {
        this.progressDialog.setMessage(message);
        if (!isFinishing())
        {
            if (this.progressDialog != null && !this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        }
    }

    /**
     * A null response leaves statusCode at "-1" and gives the timeout text; a response without
     * statusCode yields an empty string instead, so it goes to the message branch.
     */
    private void onLoginResult(JSONObject response, boolean success)
    {
        hideProgress();
        String statusCode = "-1";
        if (response != null) {
            statusCode = response.optString("statusCode");
        }
        if (success)
        {
            Analytics.logEvent(this, "註冊流程－綁定完成");

            AppHelper.showSuccessToast(this, "綁定成功");
            CarrierManager.getInstance().updateCarriers(this, response);

            // Waits 300 ms on this thread's looper before finishWithResult; onLoginResult runs on
            // the UI thread, so this is the main looper.
            new Handler().postDelayed(() -> finishDelayed(), 300L);
        }
        else
        {
            String message;
            if (statusCode.equals("-1")) {
                message = "連線逾時，請稍後再試";
            } else {
                // Uses the server message, else "code:" plus the status, so status 500 with no
                // message shows code:500. Status 401, or a message containing the carrier-code
                // error text, is replaced by the SMS-code error text.
                message = response.optString("message", "code:" + statusCode);
                if (message.contains("載具驗證碼錯誤") || statusCode.equals("401")) {
                    message = "簡訊驗證碼錯誤，請重新輸入";
                }
            }
            showAlert(message);
        }
    }

    /**
     * Reorders the arguments to onLoginResult's (response, success) form and runs it on the UI
     * thread.
     */
    private void postLoginResult(boolean success, JSONObject response)
    {
        runOnUiThread(() -> onLoginResult(response, success));
    }

    /**
     * Passes the verifyCode typed in the verify-code step to finishWithResult, which stores it.
     */
    private void finishDelayed()
    {
        finishWithResult(verifyCode);
    }

    private void onBackClick(View view)
    {
        finish();
    }

    /**
     * Lets the user recheck the mobile number. Choice 1 returns to the request-code step, where
     * updateStepUi clears both inputs, so email and mobile are typed again.
     */
    private void onNoVerifyCodeClick(View view) {
        Analytics.logEvent(this, "註冊流程-未收到驗證碼");

        DialogUtils.showMemberCardBindDialog(this,
                "請問這是正確的手機號碼嗎",
                "您輸入的號碼為\n" + this.mobile,
                "否，要修改",
                "正確", new DialogUtils.IOnChoiceListener()
                {
                    @Override
                    public void onChoiceSelected(int choice)
                    {
                        if (choice == 1)
                        {
                            step = MODE_REQUEST_CODE;

                            updateStepUi();
                        }
                    }
                });
    }

    /**
     * Collapses the captcha area when captcha is off: besides GONE, the layout height and the hint
     * height are set to 0, and the width is kept at the current width.
     */
    public final void hideCaptchaLayout()
    {
        this.captchaLayout.setVisibility(View.GONE);
        this.captchaHint.setVisibility(View.GONE);
        ViewGroup.LayoutParams layoutParams = this.captchaLayout.getLayoutParams();
        layoutParams.width = this.captchaLayout.getWidth();
        layoutParams.height = 0;
        this.captchaLayout.setLayoutParams(layoutParams);
        this.captchaHint.setHeight(0);
    }

    /**
     * Dispatches on step. The verify-code step has no validate method, so a code shorter than 4
     * characters returns without any message. Exceptions from any step are printed and logged to
     * Crashlytics.
     */
    private void onSubmitClick(View view)
    {
        try
        {
            if (this.step == MODE_BIND)
            {
                if (!validateBindInput()) {
                    return;
                }
                requestBind();
            }
            else if (this.step == MODE_REQUEST_CODE)
            {
                if (!validateEmailInput()) {
                    return;
                }
                Analytics.logEvent(this, "註冊流程-下一步");

                requestVerifyCode();
            }
            else if (this.step == MODE_VERIFY_CODE)
            {
                // The code and captcha are read here; requestLogin checks the captcha and sends
                // these fields.
                this.verifyCode = this.bottomInput.getText().toString().trim();
                this.captcha = this.captchaInput.getText().toString().trim();
                if (this.verifyCode.length() < 4) {
                    return;
                }
                requestLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    /**
     * Tapping the image loads a fresh captcha; this listener is only set when captcha is enabled.
     */
    private void onCaptchaClick(View view)
    {
        refreshCaptcha();
    }

    /**
     * Can be reached from the status callback on any thread; the view update is posted to the UI
     * thread unless the activity is finishing.
     */
    public void showLightStatus(final int light)
    {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> updateStatusView(light));
    }

    /**
     * Sends the mobile and email filled by validateEmailInput, plus the captcha when enabled; the
     * result reaches the UI thread through postRequestCodeResult.
     */
    public final void requestVerifyCode() {
        showProgressAsync("正在向財政部申請手機條碼");

        HashMap<String, String> args = new HashMap<>();
        args.put("mobile", this.mobile);
        args.put("email", this.email);
        args.put("aaid", AppHelper.getStringPref(this, "aaid", ""));
        if (captchaEnabled) {
            args.put("uuid", AppHelper.getDeviceUuid(this));
            args.put("captcha", this.captcha);
        }
        InvoiceApi.registerEinvOne(this, args, ((success, response) -> postRequestCodeResult(success,response)));
    }

    /**
     * Opens the carrier help page in a browser; if no app can handle the intent, the exception is
     * caught and nothing is shown.
     */
    private void openHelpPage(View view) {
        Analytics.logEvent(this, "綁定流程-忘記驗證碼");

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.einvoice.nat.gov.tw/APCONSUMER/BTC511W/"));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    private void postRequestCodeResult(boolean success, JSONObject response)
    {
        runOnUiThread(() -> onRequestCodeResult(response, success));
    }

    /**
     * Success moves to the verify-code step. Status 403 or 406 shows the server message with an
     * option to bind instead, a null response gives the busy text, and any other failure shows the
     * server message. A missing message key is only printed, so the user sees no alert in those
     * cases.
     */
    private void onRequestCodeResult(JSONObject response, boolean success)
    {
        hideProgress();
        String statusCode = "-1";
        if (response != null) {
            statusCode = response.optString("statusCode", "");
        }
        if (success)
        {
            this.step = MODE_VERIFY_CODE;
            updateStepUi();
        }
        else
        {
            if (statusCode.equals("403") || statusCode.equals("406"))
            {
                try
                {
                    final String message = response.getString("message");
                    runOnUiThread(() -> showSystemAlert(message));
                    return;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return;
                }
            }
            if (statusCode.equals("-1"))
            {
                showAlert("系統忙碌中，請稍後再試！");
            }
            else
            {
                try
                {
                    showAlert(response.getString("message"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The positive button switches to bind mode with the mobile prefilled. The negative button
     * only closes the dialog, leaving step at request-code so the form stays as typed.
     */
    private void showSystemAlert(String message)
    {
        new AlertDialog.Builder(this)
                .setTitle("系統提示")
                .setMessage(message)
                .setPositiveButton("去綁定", (dialog, which) -> switchToBindMode(dialog, which))
                .setNegativeButton("申請新的", (dialog, which) ->
                {
                }).show();
    }

    /**
     * topInput is filled after updateStepUi because updateStepUi clears both inputs; reversing the
     * order would lose the mobile number. In bind mode topInput holds the mobile.
     */
    private void switchToBindMode(DialogInterface dialog, int which)
    {
        this.step = MODE_BIND;
        updateStepUi();
        this.topInput.setText(this.mobile);
    }

    /**
     * Stores the code under "verifycode", sets "isBind" and the static CaptureFragment.bound flag,
     * then finishes with RESULT_OK for the caller.
     */
    public final void finishWithResult(final String verifyCode)
    {
        AppHelper.putStringPref(this, "verifycode", verifyCode);
        AppHelper.putBooleanPref(this, "isBind", true);
        CaptureFragment.bound = true;
        setResult(RESULT_OK);
        finish();
    }

    /**
     * In bind mode the top input is the mobile and the bottom one the masked code. In request mode
     * the top is the email and the bottom the mobile. In verify mode the top row is hidden and the
     * bottom takes the masked SMS code.
     */
    public final void updateStepUi()
    {
        if (this.step == MODE_BIND)
        {
            this.titleView.setText("綁定載具");
            this.topLabel.setText("手機號碼");
            this.bottomLabel.setText("驗證碼(密碼)");
            this.bottomInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.forgetView.setVisibility(View.VISIBLE);
            this.okButton.setText("確定");
            this.topInput.setInputType(InputType.TYPE_CLASS_PHONE);
            this.descriptionView.setText("綁定電子載具，同享紙本當日發票\n刮刮樂點數加碼權益！\n(點數將於同步發票時自動匯入會員帳號)");
            this.noReceiveView.setVisibility(View.GONE);
        }
        else if (this.step == MODE_REQUEST_CODE)
        {
            this.topLayout.setVisibility(View.VISIBLE);
            this.topLabel.setVisibility(View.VISIBLE);
            this.titleView.setText("註冊手機條碼");
            this.topLabel.setText("輸入Email");
            this.bottomLabel.setText("輸入手機號碼");
            this.bottomInput.setTransformationMethod(null);
            this.forgetView.setVisibility(View.GONE);
            this.okButton.setText("下一步");
            this.topInput.setInputType(InputType.TYPE_CLASS_TEXT);
            this.descriptionView.setText("Email及手機號碼將作為\n財政部申請手機條碼與會員使用");
            this.noReceiveView.setVisibility(View.GONE);
        }
        else if (this.step == MODE_VERIFY_CODE)
        {
            this.titleView.setText("註冊手機條碼");
            this.topLabel.setVisibility(View.GONE);
            this.topLayout.setVisibility(View.GONE);
            this.bottomLabel.setText("輸入簡訊驗證碼");
            this.bottomInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.forgetView.setVisibility(View.GONE);
            this.okButton.setText("綁定完成");
            this.descriptionView.setText("驗證碼由財政部發送，接收簡訊所需時間約莫1~3分鐘");
            this.noReceiveView.setVisibility(View.VISIBLE);

            // The verify step loads the login image, since requestLogin sends the captcha to
            // loginEinv.
            refreshCaptcha();
        }
        // Both inputs are cleared for every step, including unknown ones.
        this.topInput.setText("");
        this.bottomInput.setText("");
    }

    /**
     * Called from updateStepUi, setupCaptcha, the image click and showAlert, so each error alert
     * also brings up a new image.
     */
    public final void refreshCaptcha()
    {
        if (captchaEnabled)
        {
            // MODE_BIND and MODE_VERIFY_CODE both log in and load the login image, and
            // MODE_REQUEST_CODE registers and loads the register image. Any other step loads nothing. The typed captcha is cleared
            // first so it never stays paired with a new image.
            if (this.step != MODE_BIND)
            {
                if (this.step != MODE_REQUEST_CODE)
                {
                    if (this.step != MODE_VERIFY_CODE)
                    {
                        return;
                    }
                }
                else
                {
                    this.captchaInput.setText("");
                    InvoiceApi.loadRegisterImage(this, this.captchaImage);
                    return;
                }
            }
            this.captchaInput.setText("");
            InvoiceApi.loadLoginImage(this, this.captchaImage);
        }
    }

    /**
     * Called from result handlers on the UI thread; nothing appears once the activity is
     * finishing, and the OK button only closes the dialog.
     */
    public final void showAlert(String message)
    {
        if (isFinishing()) {
            return;
        }
        refreshCaptcha();
        new AlertDialog.Builder(this)
                .setTitle("提示訊息")
                .setMessage(message)
                .setPositiveButton("確定", (dialog, which) ->
                {
                })
                .show();
    }

    /**
     * Must run after setContentView and readIntentType, because updateStepUi reads step. During
     * that call captchaEnabled is still false, so no captcha loads until setupCaptcha runs next.
     */
    public final void initViews()
    {
        this.titleView = (TextView) findViewById(R.id.tv_title);
        this.statusLightView = (TextView) findViewById(R.id.tv_status_light);
        this.statusTextView = (TextView) findViewById(R.id.tv_status_text);
        this.topLabel = (TextView) findViewById(R.id.tv_top);
        this.bottomLabel = (TextView) findViewById(R.id.tv_bottom);
        this.descriptionView = (TextView) findViewById(R.id.tv_descrption);
        this.noReceiveView = (TextView) findViewById(R.id.tv_no_receieve);
        this.topInput = (EditText) findViewById(R.id.et_top);
        this.bottomInput = (EditText) findViewById(R.id.et_bottom);
        this.forgetView = (TextView) findViewById(R.id.btn_forget);
        this.okButton = (Button) findViewById(R.id.btn_ok);
        this.topLayout = (RelativeLayout) findViewById(R.id.rl_top);
        this.backView = (TextView) findViewById(R.id.tv_back);
        this.toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
        this.captchaLayout = (RelativeLayout) findViewById(R.id.rl_captcha);
        this.captchaImage = (ImageView) findViewById(R.id.iv_captcha);
        this.captchaInput = (EditText) findViewById(R.id.et_captcha);
        this.captchaHint = (TextView) findViewById(R.id.tv_captcha);

        // The dialog is not cancelable, so the spinner stays until hideProgress dismisses it.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setTitle("請稍後");
        this.progressDialog.setMessage("");
        this.progressDialog.setCancelable(false);

        this.toolbarLayout.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));

        updateStepUi();
        setupCaptcha();
    }

    /**
     * When enabled, the image for the current step is loaded right away; when disabled, the
     * captcha area is hidden and collapsed.
     */
    public final void setupCaptcha()
    {
        this.captchaEnabled = RemoteConfigManager.getInstance().isShowCaptcha();
        if (this.captchaEnabled)
        {
            this.captchaLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
            this.captchaImage.setOnClickListener(this::onCaptchaClick);
        }
        else
        {
            hideCaptchaLayout();
        }
    }

    /**
     * A missing "type" extra gives 0, which equals MODE_BIND.
     */
    public final void readIntentType()
    {
        Intent intent = getIntent();
        this.step = intent.getIntExtra("type", 0);
    }

    /**
     * Checks the mobile format, then a non-empty code, then the captcha when enabled, and toasts
     * only the first failure's message, so a bad mobile with an empty code shows only the mobile
     * error. Also fills mobile, verifyCode and captcha for requestBind.
     */
    public final boolean validateBindInput()
    {
        this.mobile = this.topInput.getText().toString().trim();
        this.verifyCode = this.bottomInput.getText().toString().trim();
        String message = "";
        if (!AppHelper.isValidMobileNumber(this.mobile)) {
            message = "手機號碼格式有誤";
        } else if (this.verifyCode.isEmpty()) {
            message = "驗證碼有誤，請重新輸入";
        } else if (this.captchaEnabled) {
            this.captcha = this.captchaInput.getText().toString().trim();
            if (this.captcha.isEmpty()) {
                message = "請輸入圖形驗證碼";
            } else {
                return true;
            }
        } else {
            return true;
        }

        AppHelper.showToast(this, message);
        return false;
    }

    /**
     * Uses the same loginEinv call as requestLogin but handles the result in onBindResult;
     * validateBindInput must have set the fields first.
     */
    public final void requestBind() {
        showProgressAsync("綁定中...");
        HashMap<String, String> args = new HashMap<>();
        args.put("mobile", this.mobile);
        args.put("verifyCode", this.verifyCode);
        args.put("aaid", AppHelper.getStringPref(this, "aaid", ""));
        if (captchaEnabled) {
            args.put("uuid", AppHelper.getDeviceUuid(this));
            args.put("captcha", this.captcha);
        }
        InvoiceApi.loginEinv(this, args, ((success, response) -> onBindResult(success,response)));
    }

    /**
     * Success updates the carriers, then finishes on the UI thread. A failure with a response
     * shows its message, but a missing message key only prints the stack trace. A null response
     * shows a try-later toast.
     */
    private void onBindResult(final boolean success, final JSONObject response)
    {
        hideProgress();
        Runnable action;
        if (success)
        {
            Analytics.logEvent(this, "綁定流程-綁定完成");

            CarrierManager.getInstance().updateCarriers(this, response);

            action = () -> finishOnUi();
        }
        else
        {
            if (response != null)
            {
                try
                {
                    final String message = response.getString("message");
                    runOnUiThread(() -> showErrorOnUi(message));
                    return;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return;
                }
            }
            action = () -> showBindUnavailable();
        }
        runOnUiThread(action);
    }

    private void showErrorOnUi(String message)
    {
        showAlert(message);
    }

    private void showBindUnavailable()
    {
        AppHelper.showToast(this, "目前無法綁定，請稍後再試");
    }

    private void finishOnUi()
    {
        finishWithResult(EBarcodeRegisterAndBindActivity.this.verifyCode);
    }

    /**
     * In request-code mode the top input holds the email and the bottom the mobile, and both
     * format failures share one toast. Also fills email, mobile and captcha for requestVerifyCode.
     */
    public final boolean validateEmailInput()
    {
        this.email = this.topInput.getText().toString().trim();
        this.mobile = this.bottomInput.getText().toString().trim();
        if (!AppHelper.isValidEmail(this.email))
        {
            AppHelper.showToast(this, "信箱或電話號碼格式有誤");
            return false;
        }
        if (!AppHelper.isValidMobileNumber(this.mobile))
        {
            AppHelper.showToast(this, "信箱或電話號碼格式有誤");
            return false;
        }
        if (this.captchaEnabled)
        {
            this.captcha = this.captchaInput.getText().toString().trim();
            if (this.captcha.isEmpty())
            {
                AppHelper.showToast(this, "請輸入圖形驗證碼");
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the theme style before setContentView. readIntentType comes before initViews so that
     * updateStepUi sees the starting step, and listeners are bound only after the views exist.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_ebarcode_register_and_bind);
        readIntentType();
        initViews();
        bindClickListeners();
        checkLightStatus();
    }

    /**
     * Set in onSubmitClick or validateBindInput, then saved by finishWithResult.
     */
    public String verifyCode;

    // Steps of the flow; the starting one comes from the "type" intent extra
    public int MODE_BIND = 0;
    public int MODE_REQUEST_CODE = 1;
    public int MODE_VERIFY_CODE = 2;

    /**
     * topLabel and bottomLabel caption the two inputs, and updateStepUi changes their text and
     * visibility per step.
     */
    public TextView topLabel;
    public TextView bottomLabel, statusLightView;
}
