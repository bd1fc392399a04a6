/*
 * Reads a member card's barcode with the back camera and hands the card, with the decoded value
 * and format filled in, to MemberCardInputActivity; a button opens the same screen for manual
 * entry. The card comes in as the "data" extra, and initToolbar reads it in onCreate, before
 * onResume starts scanning, because the detector callback writes into it. Each resume builds a
 * fresh detector and camera source and clears barCodeHandled; each pause or destroy stops the
 * source and releases the preview. The barCodeHandled flag lets only the first acceptable code per
 * resume open the input screen.
 */
package money.com.cwinvoice.activity;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import app.feature.ThemeManager;
import app.prefs.Analytics;
import app.prefs.AppHelper;
import app.prefs.DensityUtil;
import app.scanner.vision.VisionCameraSource;

import java.io.IOException;
import java.util.regex.Pattern;

import money.com.cwinvoice.R;
import money.com.cwinvoice.lib.barcodereader.camera.CameraSourcePreview;
import money.com.cwinvoice.model.MemberCard;

public class MemberCardScanActivity extends AppCompatActivity {
    /**
     * Set by the first accepted code so later detections are ignored. It is cleared in onResume so
     * scanning works again after returning from the input screen.
     */
    public boolean barCodeHandled;
    public ImageView backButton;
    public VisionCameraSource cameraSource;
    public Button inputButton;
    public CameraSourcePreview mPreview;
    public MemberCard memberCard;
    public RelativeLayout toolbar;
    public TextView titleText;

    public final void initToolbar() {
        this.memberCard = (MemberCard) getIntent().getSerializableExtra("data");
        this.titleText.setText(this.memberCard.title);
        this.toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
        if (!AppHelper.isBlankOrDefault(this.memberCard.color) && !this.memberCard.color.equals("FFFFFF")) {
            // The stored colour has no leading "#", so "E53935" is parsed as "#E53935". "FFFFFF"
            // keeps the theme colour set just above.
            this.toolbar.setBackgroundColor(Color.parseColor("#" + this.memberCard.color));
            AppHelper.setStatusBarColorValue(getWindow(), this, Color.parseColor("#" + this.memberCard.color));
        }
    }

    // Returns true for codes that are skipped: empty, too long, masked or in invoice number form.
    public final boolean isInvalidBarCode(String code) {
        // Worked cases: a 31-character value is skipped by length; "12345AB123456789012" (five
        // digits, two capital letters, twelve digits, 19 characters in all) is skipped by the
        // pattern; "4710000123456" passes.
        if (AppHelper.isBlankOrDefault(code) || code.length() > 30 || code.contains("*****") || Pattern.compile("^[\\d]{5}[A-Z]{2}[\\d]{12}$").matcher(code).matches()) {
            return true;
        }
        return false;
    }

    public final void startCameraSource() {
        // Every type the detector supports is read. A new detector and camera source are built on
        // every resume.
        Detector<Barcode> detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        this.cameraSource = new VisionCameraSource.Builder(this, detector).setFacing(VisionCameraSource.CAMERA_FACING_BACK).setFocusMode("continuous-picture").setFlashMode(Camera.Parameters.FLASH_MODE_OFF).setRequestedPreviewSize(DensityUtil.getScreenWidth(), DensityUtil.getScreenHeight()).setRequestedFps(24.0f).build();
        detector.setProcessor(new MultiProcessor.Builder<>(new MultiProcessor.Factory<Barcode>() {
            // Opens the input screen for the first accepted code; no tracker is kept.
            @Override
            public Tracker<Barcode> create(Barcode barcode) {
                // A rejected code, or any code after the first, returns no tracker, so nothing
                // follows those barcodes.
                if (MemberCardScanActivity.this.isInvalidBarCode(barcode.rawValue) || MemberCardScanActivity.this.barCodeHandled) {
                    return null;
                }
                MemberCardScanActivity.this.barCodeHandled = true;
                Intent intent = new Intent(MemberCardScanActivity.this, MemberCardInputActivity.class);
                // The scanned value and its format are stored on the shared card before it is
                // passed on, so they stay on it after the user comes back.
                MemberCardScanActivity.this.memberCard.barCode = barcode.rawValue;
                MemberCardScanActivity.this.memberCard.barCodeFormat = barcode.format;
                intent.putExtra("data", MemberCardScanActivity.this.memberCard);
                MemberCardScanActivity.this.startActivity(intent);
                return null;
            }
        }).build());
        // Without a preview view the source is built but never started.
        if (this.mPreview != null) {
            // If the preview cannot start, no scanning happens and the user is told.
            try {
                this.mPreview.start(this.cameraSource);
            } catch (IOException e) {
                e.printStackTrace();
                // Scanning stays off until the next onResume tries to start a new camera source.
                AppHelper.showLongMessageIfActive(this, "當前無法使用掃描功能，請確認是否允許本App的相機權限");
            }
        }
    }

    public final void initListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemberCardScanActivity.this.finish();
            }
        });
        this.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        this.inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(MemberCardScanActivity.this, "手動輸入會員卡");
                Intent intent = new Intent(MemberCardScanActivity.this, MemberCardInputActivity.class);
                // The card goes as it is. After an earlier scan its barCode still holds that
                // scanned value, which the input screen then shows.
                intent.putExtra("data", MemberCardScanActivity.this.memberCard);
                MemberCardScanActivity.this.startActivity(intent);
            }
        });
    }

    public final void initViews() {
        this.backButton = (ImageView) findViewById(R.id.iv_back);
        this.titleText = (TextView) findViewById(R.id.tv_title);
        this.inputButton = (Button) findViewById(R.id.btn_input);
        this.mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        this.toolbar = (RelativeLayout) findViewById(R.id.toolbar);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_member_card_scan);
        initViews();
        initListeners();
        // initToolbar runs after initViews because it writes into titleText and toolbar. It runs
        // in onCreate so memberCard is set before the first onResume starts scanning.
        initToolbar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.cameraSource != null) {
            this.cameraSource.stop();
            // The preview is released together with the source; the next onResume builds a new
            // source and starts it in this preview.
            this.mPreview.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.cameraSource != null) {
            this.cameraSource.stop();
            this.mPreview.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startCameraSource();
        // Cleared on every resume, so after the user backs out of the input screen the next
        // accepted code opens it again.
        this.barCodeHandled = false;
    }
}
