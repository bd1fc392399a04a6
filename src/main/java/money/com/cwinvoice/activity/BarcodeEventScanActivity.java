/*
 * Scans product barcodes with the back camera and forwards the first acceptable one, along with
 * the item details from its launch intent, to BarcodeEventTakePicActivity. The detector and camera
 * source are rebuilt in every onResume and released in onPause and onDestroy. A
 * BarcodeScanCallback built with this activity is attached to the detector as its processor, and
 * onBarcodeFound is the public entry for a detected barcode. The scanLatched flag gates all
 * detections: it is cleared on resume, set by the first accepted barcode or by opening the report
 * dialog, and while it is set every detection is ignored. The report dialog can instead upload a
 * problem state for the item, then lead back to SpecialEventActivity.
 */
package money.com.cwinvoice.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;

import app.barcode.BarcodeScanCallback;
import app.feature.AdvertiseDialog;
import app.feature.DialogUtils;
import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.prefs.AppHelper;
import app.prefs.DensityUtil;
import app.prefs.PreferenceHelper;
import app.scanner.vision.VisionCameraSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import money.com.cwinvoice.R;
import money.com.cwinvoice.lib.barcodereader.camera.CameraSourcePreview;

import org.json.JSONObject;

public class BarcodeEventScanActivity extends androidx.appcompat.app.AppCompatActivity {

    public ImageView iv_back, iv_description;
    public TextView tv_itemName;
    public Button btn_input, btn_help;
    public RelativeLayout toolbar;

    public VisionCameraSource cameraSource;
    public CameraSourcePreview mPreview;

    /**
     * While true, onBarcodeDetected drops every barcode, so at most one code is accepted between
     * two resumes; options 1 and 2 of the report dialog leave it true until the next onResume.
     */
    public boolean scanLatched;

    /**
     * The four item values come from the launch intent and are passed on unchanged; itemBarcode is
     * set only by an accepted scan, and state only by onReportChoice just before submitState.
     */
    public String itemName, itemBarcode, classifier_id, section, seller_parent_ban, state;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_event_scan);

        findViews();
        bindListeners();
        // Must run after findViews because it writes into tv_itemName and toolbar, which are null
        // until then.
        loadIntentExtras();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh detector and camera source are built on every resume because onPause released
        // the previous ones.
        startCamera();
        // Re-arms scanning, so coming back from the photo screen or the report flow accepts a new
        // barcode.
        scanLatched = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // cameraSource is null only if startCamera never ran; it is never cleared afterwards in
        // this class.
        if (cameraSource == null)
            return;
        cameraSource.release();
        mPreview.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (cameraSource == null)
            return;
        cameraSource.release();
        mPreview.release();
    }

    public final void loadIntentExtras() {
        itemName = getIntent().getStringExtra("itemName");
        classifier_id = getIntent().getStringExtra("classifier_id");
        section = getIntent().getStringExtra("section");
        seller_parent_ban = getIntent().getStringExtra("seller_parent_ban");

        tv_itemName.setText(itemName);

        toolbar.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
    }

    public final void startCamera() {
        Detector detector = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(this)
                .setBarcodeFormats(7935)
                .build();

        // The detector is handed to the camera source builder first, and its processor is attached
        // afterwards.
        cameraSource = new VisionCameraSource.Builder(this, detector)
                .setFacing(VisionCameraSource.CAMERA_FACING_BACK)
                .setFocusMode("continuous-picture")
                .setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
                .setRequestedPreviewSize(DensityUtil.getScreenWidth(), DensityUtil.getScreenHeight())
                .setRequestedFps(24.0f)
                .build();

        MultiProcessor processor = new MultiProcessor.Builder<>(new BarcodeScanCallback(this)).build();
        detector.setProcessor(processor);

        // findViewById returns null when the layout has no R.id.preview; the source is then built
        // but never started.
        if (mPreview != null) {
            try {
                mPreview.start(cameraSource);
            } catch (IOException e) {
                // On a start failure the user gets a long message about camera permission, and
                // scanning stays idle until the next resume retries.
                e.printStackTrace();
                AppHelper.showLongMessageIfActive(this, "當前無法使用掃描功能，請確認是否允許本App的相機權限");
            }
        }
    }

    /**
     * Returns true for values to reject: blank or default per AppHelper.isBlankOrDefault, longer
     * than 30 characters, containing five asterisks in a row, or exactly five digits, two
     * uppercase letters and twelve digits. For example, "12345AB123456789012" (19 characters)
     * matches the pattern and is rejected, while "4712345678901" passes every check.
     */
    public final boolean isInvalidBarcode(String barcode) {
        if (AppHelper.isBlankOrDefault(barcode))
            return true;
        if (barcode.length() > 30)
            return true;
        if (barcode.contains("*****")) {
            return true;
        }
        Pattern p = Pattern.compile("^[\\d]{5}[A-Z]{2}[\\d]{12}$");
        return p.matcher(barcode).matches();
    }

    public final void findViews() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        btn_input = (Button) findViewById(R.id.btn_input);
        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        btn_help = (Button) findViewById(R.id.btn_help);
        tv_itemName = (TextView) findViewById(R.id.tv_itemName);
        iv_description = (ImageView) findViewById(R.id.iv_description);
    }

    public final void bindListeners() {
        iv_back.setOnClickListener(this::onBackClicked);
        btn_help.setOnClickListener(this::onHelpClicked);
        iv_description.setOnClickListener(this::showModelInfo);
        btn_input.setOnClickListener(this::openInputActivity);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onHelpClicked(View v) {
        // The latch is set before the dialog opens so that a barcode detected behind the dialog
        // cannot jump to the photo screen.
        scanLatched = true;
        showReportDialog();

    }

    /**
     * which 0 only releases the latch; 1 and 2 upload state "2" or "3" and keep scanning latched;
     * any other value changes nothing and leaves the latch set.
     */
    private void onReportChoice(int which) {
        switch (which) {
            case 0: {
                scanLatched = false;
                break;
            }
            case 1: {
                state = "2";
                submitState();
                break;
            }
            case 2: {
                state = "3";
                submitState();
                break;
            }
        }
    }

    public final void showReportDialog() {
        DialogUtils.showTwoVerticalButtonDialog(this, "您遇到什麼問題", "此商品無條碼", "商品名稱無法辨識", this::onReportChoice);
    }

    public final void submitState() {
        // Sends buildParams with the state chosen in onReportChoice; onStateResult handles the
        // reply whatever its outcome.
        InvoiceApi.uploadItemPic(this, false, buildParams(), null,
                (success, data) -> onStateResult(success, data));
    }

    private void showModelInfo(View view) {
        AdvertiseDialog dialog = new AdvertiseDialog(this);
        dialog.setIconUrl(
                PreferenceHelper.getStringPref(this, "inv_config", "barcode_model_icon", "")
        );
        dialog.setLinkUrl(
                PreferenceHelper.getStringPref(this, "inv_config", "barcode_model_url", "")
        );
        dialog.setTitle(
                PreferenceHelper.getStringPref(this, "inv_config", "barcode_model_title", "")
        );
        dialog.show();
    }

    private void openInputActivity(View view) {
        Intent intent = new Intent(this, BarcodeEventInputActivity.class);
        intent.putExtra("itemName", itemName);
        intent.putExtra("classifier_id", classifier_id);
        intent.putExtra("section", section);
        intent.putExtra("seller_parent_ban", seller_parent_ban);
        startActivity(intent);
    }

    /**
     * Always returns null, so no Tracker is supplied for the barcode.
     */
    public Tracker onBarcodeFound(Barcode barcode) {
        onBarcodeDetected(barcode);
        return null;
    }

    private Tracker onBarcodeDetected(Barcode barcode) {
        // QR codes, invalid values, and any code arriving while latched are all dropped without
        // feedback.
        if (barcode.format == Barcode.QR_CODE)
            return null;
        if (isInvalidBarcode(barcode.rawValue))
            return null;
        if (scanLatched)
            return null;
        // Set before navigating, so further frames with the same code are ignored while the next
        // screen opens; a rejected code never reaches this line and so never latches.
        scanLatched = true;
        this.itemBarcode = barcode.rawValue;
        openTakePicActivity();
        return null;
    }

    private void showThankYouDialog() {
        // Skips the dialog when AppHelper.isActivityDestroyed reports the activity gone, since a
        // dialog needs a live window.
        if (AppHelper.isActivityDestroyed(this))
            return;

        // Not cancelable, so the only way out is the button, which opens SpecialEventActivity.
        new android.app.AlertDialog.Builder(this)
                .setTitle("以回報問題")
                .setCancelable(false)
                .setMessage("感謝您的參與，換個商品繼續掃描集點吧！")
                .setPositiveButton("確定", this::openSpecialEvent)
                .show();
    }

    private void openSpecialEvent(DialogInterface d, int which) {
        Intent intent = new Intent(this, SpecialEventActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing SpecialEventActivity in the task
        // and finishes the activities above it, including this one, instead of stacking a new
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public final void openTakePicActivity() {
        AppHelper.vibrate(this);
        AppHelper.vibrate(this);
        AppHelper.vibrate(this);
        AppHelper.vibrate(this);
        AppHelper.vibrate(this);
        Intent intent = new Intent(this, BarcodeEventTakePicActivity.class);
        // Uses the same extra keys that BarcodeEventTakePicActivity reads in its loadIntentExtras.
        intent.putExtra("itemName", itemName);
        intent.putExtra("itemBarcode", itemBarcode);
        intent.putExtra("classifier_id", classifier_id);
        intent.putExtra("section", section);
        intent.putExtra("seller_parent_ban", seller_parent_ban);
        startActivity(intent);
    }

    private void onStateResult(boolean success, JSONObject data) {
        // runOnUiThread runs at once on the main thread and posts otherwise, so this works
        // whichever thread delivers the reply; success and data are ignored, and the thank-you
        // dialog appears either way.
        runOnUiThread(() -> showThankYouDialog());
    }

    public final HashMap<String, String> buildParams() {
        // Carries name, state, classifier_id and section only; a missing intent extra is stored as
        // a null value.
        HashMap<String, String> params = new HashMap<>();
        params.put("name", itemName);
        params.put("state", state);
        params.put("classifier_id", classifier_id);
        params.put("section", section);
        return params;
    }
}
