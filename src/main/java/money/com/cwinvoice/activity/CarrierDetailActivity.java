/*
 * Shows one carrier's details taken from the launching Intent: its name, type and id. For carrier
 * view type 0 it also shows a CODE_39 barcode image of the user's own barcode from UserSession.
 * onCreate applies the theme style, inflates the layout and finds every view, then themes, fills
 * and wires them in that order, because each of those steps uses the views just found. The browse
 * button passes the same CarrierItem on to CarrierInvoiceActivity, and every way out finishes with
 * RESULT_CANCELED.
 */
package money.com.cwinvoice.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;

import app.feature.UserSession;
import app.feature.ThemeManager;
import app.scanner.BarcodeEncoder;
import app.prefs.Analytics;
import app.prefs.DensityUtil;

import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.CarrierItem;

public class CarrierDetailActivity extends Activity {
    public ValueAnimator animator;

    // Toolbar
    public RelativeLayout toolbar;
    public ImageView toolbarWallpaper;
    public RelativeLayout backButton;
    public TextView titleText;

    // Carrier view
    public RelativeLayout carrierLayout;
    public ImageView barcodeImage;
    public TextView carrierIdText;
    public TextView fieldNameText;
    public TextView fieldTypeText;
    public TextView fieldCarrierIdText;

    // Action button
    public TextView browseInvoiceButton;

    // Data
    public CarrierItem carrierItem;
    /**
     * Read from the "hasNew" extra in loadCarrierData, false when that extra is absent.
     */
    public Boolean hasNew;

    // ========== CALLBACKS ==========

    private void onBackClick(View v) {
        closeWithResult();
    }

    private void onBrowseClick(View v) {
        // CarrierInvoiceActivity reads the carrier back from this "CarrierItem" extra in its
        // onCreate and finishes if it is missing, so the key must match there.
        Intent intent = new Intent(this, CarrierInvoiceActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("CarrierItem", carrierItem);
        intent.putExtras(extras);
        startActivity(intent);
    }

    // ========== THEME ==========

    public final void applyTheme() {
        toolbar.setBackgroundColor(
                ContextCompat.getColor(this, ThemeManager.themePrimaryRes));

        // Picks the filled button drawable for the current theme index; an index not listed here
        // leaves the button with the background the layout gave it.
        switch (ThemeManager.themeIndex) {
            case 0:  browseInvoiceButton.setBackgroundResource(R.drawable.button_blue_filled); break;
            case 1:  browseInvoiceButton.setBackgroundResource(R.drawable.button_pink_filled); break;
            case 2:  browseInvoiceButton.setBackgroundResource(R.drawable.button_green_filled); break;
            case -3: browseInvoiceButton.setBackgroundResource(R.drawable.button_special_filled); break;
            case -4: browseInvoiceButton.setBackgroundResource(R.drawable.button_christmas_filled); break;
            case -5: browseInvoiceButton.setBackgroundResource(R.drawable.button_newyear_filled); break;
        }
    }

    /**
     * Shared by the back button and the system back key, so the caller gets RESULT_CANCELED
     * whatever the user did on this screen.
     */
    public final void closeWithResult() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be applied before setContentView so that theme attributes used by the
        // layout resolve against it during inflation.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_carrier_detail);

        toolbar = findViewById(R.id.toolbar);
        toolbarWallpaper = findViewById(R.id.iv_toolbar_wallpaper);
        backButton = findViewById(R.id.rl_back);
        titleText = findViewById(R.id.tv_title);
        carrierLayout = findViewById(R.id.rl_carrier);
        barcodeImage = findViewById(R.id.iv_barcode);
        carrierIdText = findViewById(R.id.tv_carrier_id);
        fieldNameText = findViewById(R.id.tv_field_name);
        fieldTypeText = findViewById(R.id.tv_field_type);
        fieldCarrierIdText = findViewById(R.id.tv_field_carrier_id);
        browseInvoiceButton = findViewById(R.id.btn_browse_invoice);

        // applyTheme and loadCarrierData write to the views found above, so they must run after
        // the lookups; listeners are bound last, once carrierItem is loaded for the browse click.
        applyTheme();
        loadCarrierData();
        bindClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(this, "載具詳細頁面");
    }
    public final void loadCarrierData() {
        Bundle extras = getIntent().getExtras();
        // The Intent must carry extras; without them getExtras returns null and this line throws
        // NullPointerException before any view is filled.
        carrierItem = (CarrierItem) extras.getSerializable("CarrierItem");
        hasNew = extras.getBoolean("hasNew", false);

        int lineHeight = DensityUtil.dpToPx(this, 7);

        // Only view type 0 fills and shows the barcode views; for other types their visibility
        // stays as the layout sets it.
        if (carrierItem.getViewTypeId() == 0) {
            carrierIdText.setVisibility(View.VISIBLE);
            barcodeImage.setVisibility(View.VISIBLE);
            carrierIdText.setText(UserSession.getBarcode(this));
            Bitmap barcodeBitmap = null;
            // Encodes the user's barcode as a 900 by 200 pixel CODE_39 image; if encoding throws,
            // the bitmap stays null, so the image view is cleared while the id text still shows.
            try {
                barcodeBitmap = BarcodeEncoder.encodeBitmap(
                        UserSession.getBarcode(this), BarcodeFormat.CODE_39, 900, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            barcodeImage.setImageBitmap(barcodeBitmap);
        }

        int amplitude = lineHeight / 2;
        animator = ValueAnimator.ofInt(amplitude, -amplitude);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(600);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(
                valueAnimator -> ((Integer) valueAnimator.getAnimatedValue()).intValue());

        titleText.setText(carrierItem.getCarrierName());
        carrierLayout.setBackgroundResource(carrierItem.getCarrierCoverResId(true));
        fieldNameText.setText(carrierItem.getCarrierName());
        fieldTypeText.setText(carrierItem.getCarrierTypeDisplay());
        fieldCarrierIdText.setText(carrierItem.getCarrierId());
    }

    public final void bindClickListeners() {
        backButton.setOnClickListener(v -> onBackClick(v));
        browseInvoiceButton.setOnClickListener(v -> onBrowseClick(v));
    }
}
