/*
 * Takes one product photo for a barcode accepted by the scan screen, saves it as a JPEG in a
 * CWInvoice folder on external storage, and uploads it with the item details and a chosen
 * category. The screen has two modes held in status. In TAKE_PIC it shows the live preview and the
 * shutter; in SHOW_PIC it shows the captured image with retake and upload buttons. After
 * loadIntentExtras sets TAKE_PIC, only toggleStatus changes the mode. A capture switches to
 * SHOW_PIC at once, then decodes, rotates, shrinks and writes the image on a background thread,
 * and rolls back to TAKE_PIC if that fails. Upload reads the same fixed path that saveImage
 * writes, so it sends whatever the last save left there.
 */
package money.com.cwinvoice.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.feature.AdvertiseDialog;
import app.feature.CategoryDialog;
import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.prefs.Analytics;
import app.prefs.AppHelper;
import app.prefs.DensityUtil;
import app.prefs.PreferenceHelper;
import app.scanner.vision.VisionCameraSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import money.com.cwinvoice.R;
import money.com.cwinvoice.lib.barcodereader.camera.CameraSourcePreview;

import org.json.JSONObject;

public class BarcodeEventTakePicActivity extends androidx.appcompat.app.AppCompatActivity {
    public Context context;

    public VisionCameraSource cameraSource;
    public CameraSourcePreview mPreview;
    public RelativeLayout rl_toolbar, rl_scan;
    public Button btn_upload, btn_reTake;
    public ImageView iv_pic, iv_takeShot, iv_back, iv_description;
    public TextView tv_itemBarcode, tv_description;

    /**
     * toggleStatus picks its direction from this value alone, so it must always match the visible
     * layout.
     */
    public STATUS status;

    public String itemName, itemBarcode, classifier_id, section, seller_parent_ban;
    /**
     * Second-level category picked in the dialog; it is set before buildParams runs and is never 0
     * in a sent request.
     */
    public int cate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_event_take_pic);

        // Extras must be read before findViews, because findViews writes itemBarcode into
        // tv_itemBarcode.
        loadIntentExtras();
        findViews();
        bindListeners();

        requestStoragePermission();
    }

    public final void loadIntentExtras() {
        this.status = STATUS.TAKE_PIC;
        this.itemBarcode = getIntent().getStringExtra("itemBarcode");
        this.itemName = getIntent().getStringExtra("itemName");
        this.classifier_id = getIntent().getStringExtra("classifier_id");
        this.section = getIntent().getStringExtra("section");
        this.seller_parent_ban = getIntent().getStringExtra("seller_parent_ban");
        this.context = this;
    }

    public final void requestStoragePermission() {

        // Runtime permission requests exist only from API 23; on older versions the install-time
        // grant applies.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final String[] PERMISSIONS_STORAGE = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            for (String permission : PERMISSIONS_STORAGE) {
                int permitCheck = checkSelfPermission(permission);
                // On the first missing permission, the whole array is requested once with request
                // code 101.
                if (permitCheck != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(PERMISSIONS_STORAGE, 101);
                    break;
                }
            }

            //call requestPermissions if any of the permission is denied
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    public final void startCamera() {
        // Unlike the scan screen, this source has no detector and serves only the preview and
        // takePicture; it is rebuilt on each resume because onPause releases it.
        this.cameraSource = new VisionCameraSource.Builder(context).setFacing(VisionCameraSource.CAMERA_FACING_BACK)
            .setFocusMode("continuous-picture")
            .setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
            .setRequestedPreviewSize(DensityUtil.getScreenWidth(), DensityUtil.getScreenHeight())
            .setRequestedFps(24.0f).build();

        if (cameraSource != null)
            startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();

        // cameraSource is null before the first resume and after startPreview fails with
        // IOException; in that case mPreview is not released here either.
        if (this.cameraSource == null)
            return;

        this.cameraSource.release();
        this.mPreview.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.cameraSource == null)
            return;

        this.cameraSource.release();
        this.mPreview.release();
    }

    public final void findViews() {
        this.mPreview = (CameraSourcePreview)findViewById(R.id.preview);
        this.rl_toolbar = (RelativeLayout)findViewById(R.id.toolbar);
        this.iv_pic = (ImageView)findViewById(R.id.iv_pic);
        this.iv_takeShot = (ImageView)findViewById(R.id.iv_takeShot);
        this.iv_back = (ImageView)findViewById(R.id.iv_back);
        this.btn_upload = (Button)findViewById(R.id.btn_upload);
        this.btn_reTake = (Button)findViewById(R.id.btn_reTake);
        this.tv_itemBarcode = (TextView)findViewById(R.id.tv_itemBarcode);
        this.tv_description = (TextView)findViewById(R.id.tv_description);
        this.rl_scan = (RelativeLayout)findViewById(R.id.rl_scan);
        this.iv_description = (ImageView)findViewById(R.id.iv_description);

        this.tv_itemBarcode.setText("條碼：" + this.itemBarcode);

        this.rl_toolbar.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
    }

    public final void bindListeners() {
        // One callback instance serves every shutter tap.
        VisionCameraSource.PictureCallback pictureCallback =
            (final byte[] data) -> this.onPhotoTaken(data);

        iv_takeShot.setOnClickListener(
            (View v) -> capturePhoto(pictureCallback, v)
            );
        btn_reTake.setOnClickListener(this::onRetakeClicked);
        btn_upload.setOnClickListener(this::onUploadClicked);
        iv_back.setOnClickListener(this::onBackClicked);
        iv_description.setOnClickListener(this::onInfoClicked);

    }

    private void onPhotoTaken(byte[] data) {
        // Switches to SHOW_PIC before the image is ready so the retake and upload buttons appear
        // at once; decoding and compression run on a new thread, off the main thread.
        toggleStatus();
        new Thread(() -> processImage(data)).start();
    }

    private void processImage(final byte[] data) {
        saveImage(data);
    }

    private void onInfoClicked(View v) {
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

    private void onBackClicked(View v) {
        finish();
    }

    private void capturePhoto(VisionCameraSource.PictureCallback callback, View v) {
        // When AppHelper.isTwoSecDebounced returns true the tap is dropped and no capture starts.
        if (AppHelper.isTwoSecDebounced())
            return;
        try {
            cameraSource.takePicture(null, callback);
        } catch (RuntimeException ex) {
            Analytics.logDebugEvent(this, ex.getMessage());
            AppHelper.showToast(this, "拍照失敗，請重新再試");
        }
    }

    private void onRetakeClicked(View v) {
        // Goes back to TAKE_PIC and restarts the preview; the saved file stays on disk until the
        // next capture overwrites it.
        toggleStatus();
    }

    private void onUploadClicked(View v) {
        uploadImage();
    }

    public final void uploadImage() {
        CategoryDialog categoryDialog = new CategoryDialog(1, 2);
        categoryDialog.showDialog(this, new CategoryDialog.OnCategorySelectListener() {
            @Override
            public void onCategorySelected(int firstCate, int secondCate) {
                // A second category of 0 stops here with a toast, so no request is ever sent with
                // cate 0.
                if (secondCate == 0) {
                    AppHelper.showToast(BarcodeEventTakePicActivity.this, "未選擇分類");
                    return;
                }
                cate = secondCate;
                ProgressDialog progressDialog = new ProgressDialog(BarcodeEventTakePicActivity.this);
                // The progress dialog blocks all input until showResult dismisses it, which
                // happens on both success and failure.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setTitle("圖片上傳中，請稍候");
                progressDialog.show();

                // Same fixed path that saveImage writes; it is passed on without checking that the
                // file exists.
                File imgFile = new  File(Environment.getExternalStorageDirectory(), "/CWInvoice/pic1.jpg");

                InvoiceApi.uploadItemPic(
                    BarcodeEventTakePicActivity.this, true, buildParams(),
                    imgFile,
                    (success, data) -> postResult(progressDialog, success, data)
                );
            }
        });
    }

    private void postResult(ProgressDialog progressDialog, boolean success, JSONObject data) {
        // Posted to the main thread because showResult touches dialogs and toasts, whichever
        // thread the reply arrives on.
        runOnUiThread(() -> showResult(progressDialog, success, data));
    }

    private void showResult(ProgressDialog progressDialog, boolean success, JSONObject data) {
        progressDialog.dismiss();
        String msg = "";
        if (success) {
            new android.app.AlertDialog.Builder(BarcodeEventTakePicActivity.this)
                .setTitle("此條碼已提交審核")
                .setMessage("我們約需7-10個工作天完成人工審核，\n" +
                    "結果可至活動頁「歷程紀錄」查詢。")
                .setCancelable(false)
                .setPositiveButton("確定", (d, which) -> openSpecialEvent(d, which))
                .show();
        } else {
            try {
                // If data is null or has no msg, the exception is caught and the toast shows
                // without a server message.
                msg = data.getString("msg");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            AppHelper.showToast(BarcodeEventTakePicActivity.this, "上傳失敗，請稍後再試。" + msg);
        }
    }

    private void openSpecialEvent(DialogInterface d, int which) {
        Intent intent = new Intent(BarcodeEventTakePicActivity.this, SpecialEventActivity.class);
        // Reuses an existing SpecialEventActivity and finishes the activities above it, this one
        // included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public final void startPreview() {
        if (this.cameraSource != null) {
            try {
                mPreview.start(this.cameraSource);
            } catch (IOException ex) {
                // The source is released and dropped, so onPause skips it; a SecurityException
                // leaves the source assigned and the preview simply not started.
                this.cameraSource.release();
                this.cameraSource = null;
            } catch (SecurityException ex) {

            }
        }
    }

    public final void toggleStatus() {
        // The value is flipped first, and the views are then laid out for the new value.
        if (this.status == STATUS.TAKE_PIC)
            this.status = STATUS.SHOW_PIC;
        else
            this.status = STATUS.TAKE_PIC;

        if (this.status == STATUS.TAKE_PIC) {
            iv_pic.setVisibility(View.GONE);
            iv_takeShot.setVisibility(View.VISIBLE);
            btn_upload.setVisibility(View.GONE);
            btn_reTake.setVisibility(View.GONE);
            rl_scan.setVisibility(View.VISIBLE);

            // Restores both texts, which the SHOW_PIC branch swaps.
            tv_itemBarcode.setText("條碼：" + this.itemBarcode);
            tv_description.setText("現在把商品轉正，拍攝「正面照」吧！");

            // Restarts the preview that was stopped when entering SHOW_PIC.
            startPreview();
        } else {
            iv_takeShot.setVisibility(View.GONE);
            btn_reTake.setVisibility(View.VISIBLE);
            btn_upload.setVisibility(View.VISIBLE);
            rl_scan.setVisibility(View.GONE);

            // In this mode the two text views trade roles: the barcode view shows a prompt, and
            // the description view shows the name and barcode.
            tv_itemBarcode.setText("拍得清楚又漂亮？那就可以上傳囉！");
            tv_description.setText(this.itemName + "\n" + this.itemBarcode);
            mPreview.stop();
        }
    }

    public final HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", this.itemName);
        // Always sends state "1" with the barcode as sku and cate as text; the scan screen's
        // reports send "2" or "3" with neither field.
        params.put("state", "1");
        params.put("sku", this.itemBarcode);
        params.put("cate", "" + this.cate);
        params.put("classifier_id", this.classifier_id);
        params.put("section", this.section);
        return params;
    }

    public enum STATUS {
        TAKE_PIC, SHOW_PIC
    }

    private void showPreview(Bitmap bm) {
        iv_pic.setVisibility(View.VISIBLE);
        int w = mPreview.getWidth();
        int h = mPreview.getHeight();
        // Scaled to the preview view's current size without filtering or keeping the aspect ratio;
        // for example, a 4000x3000 photo in a 1080x1920 view is drawn at 1080x1920.
        Bitmap resized = Bitmap.createScaledBitmap(bm, w, h, false);
        iv_pic.setImageBitmap(resized);
    }

    public final void saveImage(final byte[] data) {
        // Runs on the background thread started in onPhotoTaken; all UI work goes through
        // runOnUiThread.
        File dir = new File(Environment.getExternalStorageDirectory(), "/CWInvoice");
        File picFile = new File(Environment.getExternalStorageDirectory(), "/CWInvoice/pic1.jpg");
        try {
            // mkdir creates only the last folder and its result is ignored; if it fails, the
            // FileOutputStream below throws and the outer catch rolls back.
            dir.mkdir();
            // Whichever branch runs, FileOutputStream creates or truncates the file, so it ends up
            // holding only this capture.
            if(picFile.exists()) {
                picFile.delete();
            } else {
                picFile.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(picFile.getPath());
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            try {
                // A portrait decode (height greater than width) jumps straight to the catch and
                // skips EXIF rotation, so only landscape decodes are ever rotated.
                if (bitmap.getHeight() > bitmap.getWidth()) {
                    throw new Exception("Correct orientation,not need to rotate");
                }
                // Read from the camera's JPEG: the file above is still empty.
                ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
                String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                // Tag values "6", "8" and "3" rotate by 90, 270 and 180 degrees, "0" also rotates
                // by 90, and any other value leaves the bitmap as decoded; a missing tag gives
                // null, which throws here and is caught, so no rotation happens.
                if (exifOrientation.equalsIgnoreCase("6")) {
                    //rotate image
                    bitmap = AppHelper.rotateBitmap(bitmap,90);
                } else if (exifOrientation.equalsIgnoreCase("8")) {
                    //rotate image
                    bitmap = AppHelper.rotateBitmap(bitmap,270);
                } else if (exifOrientation.equalsIgnoreCase("3")) {
                    //rotate image
                    bitmap = AppHelper.rotateBitmap(bitmap,180);
                } else if (exifOrientation.equalsIgnoreCase("0")) {
                    //rotate image
                    bitmap = AppHelper.rotateBitmap(bitmap,90);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Captured before the shrinking loop, so the screen shows the full-size rotated image
            // while the file gets the reduced one.
            Bitmap finalBitmap = bitmap;
            runOnUiThread(() -> {
                showPreview(finalBitmap);
            });

            //resize large photo
            while(bitmap.getByteCount() > 256 * 1024) {
                // Each pass keeps 80% of each side, roughly 64% of the bytes, until the bitmap is
                // at most 262,144 bytes. At 4 bytes per pixel, 640x480 (1,228,800) goes to 512x384
                // (786,432), then 409x307 (502,252), then 327x245 (320,460), and finally 261x196
                // (204,624), where the loop stops.
                int nw = (int) (bitmap.getWidth() * 0.8), nh = (int) (bitmap.getHeight() * 0.8);
                bitmap = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
            }

            // Quality 100 keeps JPEG loss minimal; the file size is held down only by the pixel
            // reduction above.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            // Nothing usable was saved: back to the camera, with nothing to upload.
            runOnUiThread(() -> {
                AppHelper.showToast(this, "拍照失敗，請重新再試");
                // Toggles only if still in SHOW_PIC, so a retake pressed before the failure is not
                // undone.
                if (status == STATUS.SHOW_PIC) {
                    toggleStatus();
                }
            });
        }
    }
}
