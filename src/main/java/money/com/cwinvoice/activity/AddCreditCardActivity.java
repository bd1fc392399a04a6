/*
 * Form that binds a credit card through InvoiceApi. bindViews seeds the bank spinner with a prompt
 * item and builds the progress dialog, loadBankList appends banks from the server, and
 * setListeners wires the buttons. On OK, submitCard validates the fields and calls
 * InvoiceApi.bindCreditCard. Both API callbacks post their UI work through runOnUiThread, so they
 * can be invoked from any thread. Every response path dismisses the progress dialog shown on
 * submit.
 */
package money.com.cwinvoice.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.prefs.AppHelper;

import java.util.ArrayList;

import money.com.cwinvoice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCreditCardActivity extends Activity {

    /**
     * Snapshots of the form taken in submitCard; bankCode keeps only the first three characters of
     * the selected spinner entry.
     */
    public String cardNumber, idNumber, birthday, cardName, bankCode;
    public RelativeLayout toolbar;
    public EditText cardNumberEdit, idEdit, birthEdit, cardNameEdit;
    public Button okButton;
    public RelativeLayout backLayout;
    public ImageView refreshButton;
    public Spinner bankSpinner;
    public ProgressDialog progressDialog;
    /**
     * Index 0 is the prompt added in bindViews and bank entries follow it. The adapter reads this
     * list directly, so it must be notified after each change.
     */
    public ArrayList<String> bankNames = new ArrayList<>();
    public ArrayAdapter<String> bankAdapter;

    private void refreshBankAdapter() {
        bankAdapter.notifyDataSetChanged();
    }

    private void showNetworkError() {
        AppHelper.showToast(AddCreditCardActivity.this, "網路連線異常，請稍後重新再試");
    }
    /**
     * Each bank becomes bankNo, a space, then unitNm; for bankNo 012 the entry starts with 012,
     * and submitCard later cuts those three characters back out. On a JSON error, entries appended
     * before it stay in the list, but the adapter is not notified.
     */
    private void handleBankListResponse(boolean success, JSONObject responseObject) {
        if (success) {
            try {
                JSONArray bankList = responseObject.getJSONArray("bankList");
                for (int i = 0; i < bankList.length(); i++) {
                    String bankCode = bankList.getJSONObject(i).getString("bankNo");
                    String bankUnit = bankList.getJSONObject(i).getString("unitNm");
                    bankNames.add(bankCode + " " + bankUnit);
                }
                runOnUiThread(this::refreshBankAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        } else { // Not success
            // The spinner then holds only the prompt, so a submission stops at the bank check.
            runOnUiThread(this::showNetworkError);
        }
    }

    public final void loadBankList() {
        InvoiceApi.getBankList(this, this::handleBankListResponse);
    }

    private void onCardAddedSuccess() {
        progressDialog.dismiss();
        AppHelper.showToast(AddCreditCardActivity.this, "信用卡歸戶成功");
        finish();
    }

    private void showError(String message) {
        progressDialog.dismiss();
        AppHelper.showToast(AddCreditCardActivity.this, message);
    }

    /**
     * A failure with no body shows the network message. A body with a message field shows that
     * text, and a body without one shows a generic failure. Each path goes through showError, so
     * the progress dialog is dismissed.
     */
    private void handleAddCardResponse(boolean success, JSONObject responseObject) {
        if (success) {
            runOnUiThread(this::onCardAddedSuccess);
        } else {
            if (responseObject == null) {
                runOnUiThread(() -> showError("網路連線異常，請稍後重新再試"));
                return;
            }
            try {
                String message = responseObject.getString("message");
                runOnUiThread(() -> showError(message));
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.toString());
                runOnUiThread(() -> showError("信用卡歸戶失敗"));
            }
        }
    }

    /**
     * The checks run in order, and only the first failing one shows a toast: a card number of
     * exactly 16 characters, an ID suffix of 4, a birthday of 4, a network connection, and a real
     * bank. Only lengths are checked. For example, a 15 character card number stops at the first
     * toast, and nothing is sent.
     */
    private void submitCard(View v) {
        cardNumber = cardNumberEdit.getText().toString();
        idNumber = idEdit.getText().toString();
        birthday = birthEdit.getText().toString();
        cardName = cardNameEdit.getText().toString();
        // Runs before validation; the prompt item is long enough for substring(0, 3), and position
        // 0 is rejected below.
        bankCode = bankSpinner.getSelectedItem().toString().substring(0, 3);
        if (cardNumber.length() != 16) {
            AppHelper.showToast(AddCreditCardActivity.this, "請輸入卡片號碼");
        } else if (idNumber.length() != 4) {
            AppHelper.showToast(AddCreditCardActivity.this, "請輸入身分證末四碼");
        } else if (birthday.length() != 4) {
            AppHelper.showToast(AddCreditCardActivity.this, "請輸入生日四碼 (mmdd)");
        } else if (!AppHelper.isNetworkAvailable(this)) {
            AppHelper.showToast(AddCreditCardActivity.this, "目前沒有網路，請稍後再試");
        } else if (bankSpinner.getSelectedItemPosition() == 0) {
            AppHelper.showToast(AddCreditCardActivity.this, "請選擇銀行代號");
        } else {
            progressDialog.show();
            InvoiceApi.bindCreditCard(this, cardNumber, idNumber, birthday, cardName, bankCode, this::handleAddCardResponse);
        }
    }

    private void onBackClicked(View v) {
        finish();
    }
    public final void setListeners() {
        okButton.setOnClickListener(this::submitCard);
        backLayout.setOnClickListener(this::onBackClicked);
    }
    public final void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        cardNumberEdit = findViewById(R.id.et_card_num);
        idEdit = findViewById(R.id.et_id);
        birthEdit = findViewById(R.id.et_birth);
        cardNameEdit = findViewById(R.id.et_card_name);
        okButton = findViewById(R.id.btn_ok);
        backLayout = findViewById(R.id.rl_back);
        refreshButton = (ImageView) findViewById(R.id.iv_refresh);
        bankSpinner = findViewById(R.id.spinner);
        // Prompt at position 0, added before the adapter is attached so the spinner starts on it.
        bankNames.add("請選擇銀行代號");
        bankAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, bankNames);
        bankSpinner.setAdapter(bankAdapter);

        // Init views stuff
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("請稍後");
        progressDialog.setMessage("財政部載具歸戶進行中．．．");
        // Not cancelable, so the user cannot dismiss it while the request is pending; only the
        // response handlers dismiss it.
        progressDialog.setCancelable(false);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Resources.Theme theme = this.getTheme();
        theme.applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_add_credit_card);
        bindViews();
        loadBankList();
        setListeners();
    }
}
