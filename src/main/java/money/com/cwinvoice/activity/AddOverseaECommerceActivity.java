/*
 * Binds an overseas e-commerce carrier to the barcode and verify code stored in UserSession, in
 * two server steps. The password button checks the email, starts a 10-second lockout timer and
 * calls InvoiceApi.getCbecEmail. Its response supplies a message shown in a dialog and the
 * x_csrf_token kept in csrfToken. The OK button then posts InvoiceApi.bindCbec with that token,
 * the email, name and password, and reports the outcome on the UI thread. The bind request carries
 * a token only after a code response has succeeded.
 */
package money.com.cwinvoice.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.feature.UserSession;
import app.prefs.AppHelper;

import java.util.HashMap;

import money.com.cwinvoice.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AddOverseaECommerceActivity extends androidx.appcompat.app.AppCompatActivity {

    EditText emailInput;
    EditText passwordInput;
    EditText nameInput;
    Button passwordButton;
    Button okButton;
    RelativeLayout toolbar;
    RelativeLayout backLayout;

    CountDownTimer countDownTimer;
    /**
     * secondsLeft equals 10 only while no countdown is under way. onTick lowers it, onFinish
     * restores it, and onSendCodeClick refuses any tap while it is below 10.
     */
    int secondsLeft = 10;
    /**
     * This stays null until a successful code response sets it, and each later code response
     * overwrites it; the bind request sends it as it stands.
     */
    String csrfToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_oversea_ecommerce);

        findViews();
        initTimer();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks once the screen is gone; cancel does not invoke onFinish.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    // Blocks requesting another code until the 10 second countdown ends
    private void initTimer() {
        // The timer is built once and restarted by each accepted tap, with ten one-second ticks
        // that each lower secondsLeft by one.
        countDownTimer = new CountDownTimer(10 * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                secondsLeft--;
            }
            @Override
            public void onFinish() {
                secondsLeft = 10;
            }
        };
    }

    private void findViews() {
        emailInput = (EditText) findViewById(R.id.et_email);
        passwordInput = (EditText) findViewById(R.id.et_password);
        nameInput = (EditText) findViewById(R.id.et_name);
        passwordButton = (Button) findViewById(R.id.btn_password);
        okButton = (Button) findViewById(R.id.btn_ok);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
    }

    private void bindListeners() {
        passwordButton.setOnClickListener(this::onSendCodeClick);
        okButton.setOnClickListener(this::onRegisterClick);
        backLayout.setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSendCodeClick(View view) {
        // The email format is checked before the debounce and lockout checks, so a bad address
        // only shows a toast.
        if (!AppHelper.isValidEmail(emailInput.getText().toString())) {
            AppHelper.showToast(AddOverseaECommerceActivity.this, "Email格式不正確");
            return;
        }

        if (AppHelper.isTwoSecDebounced())
            return;

        // Taps are rejected while a countdown is running, meaning after at least one tick has
        // lowered secondsLeft.
        if (secondsLeft < 10) return;

        // The lockout starts before the request is sent and runs whether or not the request
        // succeeds.
        countDownTimer.start();

        InvoiceApi.getCbecEmail(buildEmailParams(), this::handleTokenResponse);
    }

    private void onRegisterClick(View view) {
        if (AppHelper.isTwoSecDebounced())
            return;

        InvoiceApi.bindCbec(this, buildBindParams(),
                (success, response)->postRegisterResponse(success, response));
    }

    private void postRegisterResponse(boolean success, JSONObject response) {
        // The callback's thread is not assumed, so the dialog and toast work is posted to the UI
        // thread.
        runOnUiThread(()-> handleRegisterResponse(success, response));
    }

    private void handleRegisterResponse(boolean success, JSONObject response) {
        if (success) {
            new AlertDialog.Builder(this)
                    .setTitle("系統提示")
                    .setMessage("成功")
                    .setPositiveButton("確定", (dialog, which) -> onDialogOk(dialog, which))
                    .show();
        }
        else {
            // A null response counts as a network failure. Otherwise the response's message field
            // is shown, and a response without one shows nothing.
            if (response == null) {
                AppHelper.showToast(AddOverseaECommerceActivity.this,
                        "網路連線異常，請稍後重新再試");
            }
            else {
                try {
                    String message = response.getString("message");
                    AppHelper.showToast(AddOverseaECommerceActivity.this, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void onDialogOk(DialogInterface dialog, int which) {
        // Closing the success dialog also closes this screen.
        finish();
    }

    private HashMap<String, String> buildBindParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("barcode", UserSession.getBarcode(this));
        params.put("verifyCode", UserSession.getVerifyCode(this));
        params.put("email", emailInput.getText().toString());
        // A fixed card type value is sent unchanged with every bind.
        params.put("carrierCardType", "5G0001");

        params.put("carrierCardName", nameInput.getText().toString());

        params.put("password", passwordInput.getText().toString());
        params.put("x_csrf_token", csrfToken);
        return params;
    }

    private HashMap<String, String> buildEmailParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("barcode", UserSession.getBarcode(this));
        params.put("verifyCode", UserSession.getVerifyCode(this));
        params.put("email", emailInput.getText().toString());
        return params;
    }

    private void handleTokenResponse(boolean success, JSONObject response) {
        // On failure, or when message or x_csrf_token is missing, no dialog is shown and csrfToken
        // keeps its previous value. JSON errors are also logged to Crashlytics.
        if (success) {
            try {
                String message = response.getString("message");
                csrfToken = response.getString("x_csrf_token");

                runOnUiThread(()->showMessage(message));
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.toString());

            }
        }
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle("系統提示")
                .setMessage(message)
                .setPositiveButton("確定", null)
                .show();
    }
}
