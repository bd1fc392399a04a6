/*
 * Takes a product barcode typed by the user and forwards it to BarcodeEventTakePicActivity. It
 * sends the barcode along with the item name, classifier id, section and seller parent ban
 * received from the caller. Those extras are read once in onCreate and passed on unchanged under
 * the same keys, with "itemBarcode" added. A description icon opens an AdvertiseDialog whose icon,
 * link and title come from the "inv_config" preferences, while the scan and back icons both simply
 * close the screen.
 */
package money.com.cwinvoice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.feature.AdvertiseDialog;
import app.feature.ThemeManager;
import app.prefs.AppHelper;
import app.prefs.PreferenceHelper;

import money.com.cwinvoice.R;

public class BarcodeEventInputActivity extends androidx.appcompat.app.AppCompatActivity {

    Button confirmButton;
    EditText numberInput;// 條碼字串
    ImageView scanIcon;
    ImageView backIcon;
    ImageView descriptionIcon;
    RelativeLayout toolbar;

    String itemName;// 商品名字
    String itemBarcode;// 商品條碼
    String classifierId;
    String section;
    String sellerParentBan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_event_input);

        findViews();
        bindListeners();
        readIntentExtras();
    }

    private void findViews() {
        confirmButton = (Button) findViewById(R.id.btn_yes);
        numberInput = (EditText) findViewById(R.id.et_number);
        scanIcon = (ImageView) findViewById(R.id.iv_scan);
        backIcon = (ImageView) findViewById(R.id.iv_back);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        descriptionIcon = (ImageView) findViewById(R.id.iv_description);
    }

    /**
     * This must run after findViews because it also colours the toolbar. Any missing extra stays
     * null and is forwarded as null.
     */
    private void readIntentExtras() {
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
        itemName = getIntent().getStringExtra("itemName");
        classifierId = getIntent().getStringExtra("classifier_id");
        section = getIntent().getStringExtra("section");
        sellerParentBan = getIntent().getStringExtra("seller_parent_ban");
    }

    private void bindListeners() {
        scanIcon.setOnClickListener(this::onScanClick);
        descriptionIcon.setOnClickListener(this::onDescriptionClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
        backIcon.setOnClickListener(this::onBackClick);
    }

    private void onDescriptionClick(View view) {
        AdvertiseDialog dialog = new AdvertiseDialog(this);
        String iconUrl = PreferenceHelper.getStringPref(this, "inv_config",
                "barcode_model_icon", "");
        String linkUrl = PreferenceHelper.getStringPref(this, "inv_config",
                "barcode_model_url", "");
        String title = PreferenceHelper.getStringPref(this, "inv_config",
                "barcode_model_title", "");

        dialog.setIconUrl(iconUrl);
        dialog.setLinkUrl(linkUrl);
        dialog.setTitle(title);
        dialog.show();
    }

    private void onConfirmClick(View view) {
        if (AppHelper.isShortTapDebounced()) return;

        // Input that AppHelper.isBlankOrDefault rejects stops here with a toast, before anything
        // is forwarded.
        if (AppHelper.isBlankOrDefault(numberInput.getText().toString())) {
            AppHelper.showToast(BarcodeEventInputActivity.this, "請輸入商品條碼");
            return;
        }

        itemBarcode = numberInput.getText().toString();

        Intent intent = new Intent(BarcodeEventInputActivity.this, BarcodeEventTakePicActivity.class);
        intent.putExtra("itemName", itemName);
        intent.putExtra("itemBarcode", itemBarcode);
        intent.putExtra("classifier_id", classifierId);
        intent.putExtra("section", section);
        intent.putExtra("seller_parent_ban", sellerParentBan);
        startActivity(intent);
    }

    private void onScanClick(View view) {

        // No scan is started here; the handler only finishes this activity, exactly like the back
        // icon.
        finish();
    }

    private void onBackClick(View view) {
        finish();
    }
}
