/*
 * Runs the invoice QR scanning page with one of two camera engines: a Vision detector pipeline or
 * a zxing decode thread, chosen by the "Scanner" preference and switchable at runtime.
 * onDecodeResult accepts results from either engine. It filters out damaged, repeated and
 * too-early reads, then hands the text to scanInvoice, which parses it into an Item. processItem
 * checks that item against the stored draw result for its period, saves it, and plays sound and
 * vibration; two remote lookups then update amount, period, seller and points before a toast,
 * prize dialog or scratch card appears. The fields lastRawCode, lastScanTime, lastScanStartTime,
 * scanLocked and ignoreScans carry timing across these steps to suppress duplicates and pause
 * scanning while results show. A remote event config also builds the gift menu, gift image and
 * envelope animation, and point, diamond and envelope badges are kept in line with preferences.
 */
package analysis.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.Result;

import q.rorbin.badgeview.QBadgeView;

import app.ui.base.BaseFragment;
import app.invoice.RssItem;
import app.feature.AchievementQueue;
import app.feature.PrizeResources;
import app.feature.SoundEffectPlayer;
import app.feature.SoundLoader;
import app.feature.InvoiceApi;
import app.feature.ThemeManager;
import app.feature.SellerCategoryCache;
import app.feature.DialogUtils;
import app.feature.ScratchCardDialog;
import app.feature.UserSession;
import app.feature.PrizeChecker;
import app.scanner.BarcodeGraphic;
import app.scanner.BarcodeTracker;
import app.scanner.ScreenOnTimer;
import app.scanner.YuvFrameDetector;
import app.scanner.vision.VisionCameraSource;
import app.invoice2.InvoiceRecord;
import app.camera.CameraManager;
import app.invoice.task.SoundPackManager;
import app.prefs.StringCipher;
import app.prefs.AppUtil;
import app.prefs.DensityUtil;
import app.prefs.Analytics;
import app.prefs.PreferenceHelper;
import app.prefs.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import money.com.cwinvoice.MyApplication;
import money.com.cwinvoice.R;
import money.com.cwinvoice.activity.ExchangeActivity;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.ManualInputActivity;
import money.com.cwinvoice.activity.MissionActivity;
import money.com.cwinvoice.activity.NewsActivity;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.lib.barcodereader.camera.CameraSourcePreview;
import money.com.cwinvoice.lib.barcodereader.camera.GraphicOverlay;
import money.com.cwinvoice.lib.zxing.decoding.CaptureActivityHandler;
import money.com.cwinvoice.lib.zxing.view.ViewfinderView;
import money.com.cwinvoice.model.EventItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureFragment extends BaseFragment implements CameraSourcePreview.CameraErrorListener, SurfaceHolder.Callback {

    public ImageView giftImage;
    public ImageView envelopeImage;
    /**
     * Number of distinct invoice numbers seen by scanInvoice in this fragment instance; it rises
     * only when the number is not already found inside scannedInvoices.
     */
    public int scannedCount;
    /**
     * All invoice numbers seen so far, appended back to back with no separator; scanInvoice treats
     * a number as seen when it occurs anywhere in this buffer as a substring.
     */
    public StringBuffer scannedInvoices;
    public static String TAG = CaptureFragment.class.getSimpleName();

    /**
     * Read from the "isSound" preference in onCreate; gates the prize, bonus, scratch-card and
     * failure sound effects, but not the per-seller sound file.
     */
    public boolean soundEnabled;

    /**
     * Read from "isVibrate" in onCreate; each 200 ms vibration in this class checks it first.
     */
    public boolean vibrateEnabled;
    /**
     * Read from "isSoundTrack" in onCreateView and passed to soundPackManager.setLoaded;
     * checkSellerAndVibrate plays the seller's sound file only while it is true.
     */
    public boolean soundTrackEnabled;
    public CameraSourcePreview cameraPreview;
    public SurfaceView scannerSurface;
    public View rootView;
    public FrameLayout zxingCameraFrame;
    public RelativeLayout visionCameraFrame;
    public RelativeLayout toolbarLayout;
    public GraphicOverlay<BarcodeGraphic> graphicOverlay;
    public ImageView toolbarWallpaper;
    public TextView rightTopButton;
    public ImageView leftEventIcon;

    public RelativeLayout pointLayout;
    public RelativeLayout diamondLayout;
    public RelativeLayout threeMaLayoutA;
    public RelativeLayout flashlightLayoutA;

    public RelativeLayout toolsLayout;
    public RelativeLayout threeMaLayoutB;
    public RelativeLayout flashlightLayoutB;

    public RelativeLayout manualInputLayout;
    public RelativeLayout manualInputLayoutA;
    public RelativeLayout scanContainer;

    /**
     * Static, so every instance shares it: loaded from the "isBind" preference in onCreate and set
     * back to false in onDestroy.
     */
    public static boolean bound;
    public ViewfinderView viewfinder;
    public RelativeLayout announcementLayout;
    public TextView announcementText;
    public ImageView closeButton;
    public ImageView scanNotifyImage;
    public TextView pointText;
    public TextView diamondText;
    public TextView titleText;

    /**
     * Set when an engine starts (Vision preview started or zxing loop entered) and cleared by
     * stopVisionCamera, stopZxingCamera or onPause; isScanning reports it.
     */
    public boolean scanning = false;

    public View blackOverlay;
    /**
     * Toggled by the gift button and cleared by the black overlay; clicks on the gift menu rows
     * are ignored while it is false.
     */
    public boolean giftOpened = false;
    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that constructs
     * the fragment; the delayed camera starts and stops, result displays and the close runnable
     * all go through it.
     */
    public Handler mainHandler = new Handler();
    public View.OnClickListener pointClickListener;

    public QBadgeView pointBadge;

    /**
     * Raw QR text of the last handled invoice; together with lastScanTime it forms the 2.5 s
     * window in which the same code is not handled again.
     */
    public String lastRawCode;

    /**
     * Created on the decode thread in runZxingLoop and set to null when that loop is torn down, so
     * callers check it for null before use.
     */
    public CaptureActivityHandler zxingHandler;

    public ScreenOnTimer screenOnTimer;

    public Thread zxingThread;

    public Dialog prizeDialog;

    public ScratchCardDialog scratchCardDialog;
    public Item currentItem;

    /**
     * Special gift images with daily start and end times, filled from "dialogueSpecials";
     * loadGiftImage shows the first slot whose range contains the current time.
     */
    public ArrayList<GiftTimeSlot> giftTimeSlots = new ArrayList<>();

    /**
     * Entries from the config's List1 array that passed the version filter; each becomes one gift
     * menu row in populateGiftList.
     */
    public ArrayList<EventItem> pointEvents = new ArrayList<>();
    /**
     * Entries from the config's List2 array, after the same version filter as pointEvents.
     */
    public ArrayList<EventItem> diamondEvents = new ArrayList<>();
    /**
     * The inflated gift menu rows, in pointEvents order; showGiftPanel and hideGiftPanel animate
     * each of them relative to the gift button.
     */
    public ArrayList<View> viewList = new ArrayList<>();
    public ImageView giftTopImage;

    public SoundEffectPlayer soundEffectPlayer;
    public SoundLoader soundPlayer;
    public SoundPackManager soundPackManager;
    /**
     * In-memory copy of the "envolope" preference; refreshBadges reloads it, and applyScanRewards
     * adds each scan's envelopes and writes it back.
     */
    public int envelopeCount;
    public QBadgeView badgeView;
    public QBadgeView leftBadgeView;

    /**
     * Makes scanInvoice consider the drop-invoice reminder at most once per fragment instance, on
     * the first invoice that decodes.
     */
    public boolean notDropChecked = false;

    /**
     * The analytics event name gets a different suffix for scanMode 0 and for any other mode, so
     * the two button placements are counted apart.
     */
    public View.OnClickListener flashlightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String actionName = "手電筒";
            actionName += scanMode == 0 ? "A_工具箱" : "B_外面";
            Analytics.logEvent(hostActivity, actionName);
            toggleFlashlight();
        }
    };
    public View.OnClickListener exchangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String actionName = "三碼";
            actionName += scanMode == 0 ? "A_工具箱" : "B_外面";
            Analytics.logEvent(hostActivity, actionName);
            Intent exchangeWinningsIntent = new Intent(hostActivity, ExchangeActivity.class);
            // Started from the activity, so the result with request code 700 goes to the host
            // activity's onActivityResult rather than to this fragment's override.
            hostActivity.startActivityForResult(exchangeWinningsIntent, 700);
        }
    };

    /**
     * Also decides what the manual-input button does in onToolsClick: mode 0 toggles the toolbox
     * panel, any other value opens ManualInputActivity.
     */
    public int scanMode; //0:工具箱 , 1:外面
    public int firstScanPoint;
    public int pointScanCount;
    public int shareCount;
    public Uri photoUri;

    /**
     * Time of the last handled scan. processItem sometimes pushes it forward by 2000 ms for a
     * winning invoice, so the same code stays blocked for about 4.5 s. applyScanRewards moves it
     * back by 1000 ms, shrinking that block to about 1.5 s.
     */
    public long lastScanTime;
    /**
     * onDecodeResult drops every read within 750 ms after this time. scanInvoice sets it to
     * Long.MAX_VALUE while the period dialog is open; the elapsed time is then negative, which
     * blocks all reads until saveScannedItem or startVisionCamera sets it again.
     */
    public long lastScanStartTime;
    /**
     * Cleared at the start of each scanInvoice. processItem sets it when PrizeChecker.rankOf
     * returns 0 and the prize notice has just played, so handleScanResult does not add a seller or
     * failure sound on top.
     */
    public boolean scanLocked = false;
    /**
     * While true, onDecodeResult discards every read; set when the scratch card is shown and
     * cleared at the end of applyScanRewards.
     */
    public boolean ignoreScans;
    /**
     * Runs 2 s after each saveScannedItem, and currTime shifts now back by those 2 s, so the check
     * passes only if no newer save has moved lastScanStartTime. Saved at 10000 and run at about
     * 12000, the difference is near 0 and zxing decoding restarts. If a second save happens at
     * 11000, the difference is 1000, this run does nothing, and the later run restarts instead.
     */
    public Runnable closeScanRunnable = new Runnable() {
        @Override
        public void run() {
            long currTime = System.currentTimeMillis() - 2000;
            if (Math.abs(currTime - lastScanStartTime) < 250 && !visionMode) {
                restartZxingDecode();
            }
        }
    };

    /**
     * Site to call when scans are received in Vision mode
     **/
    public BarcodeTracker.DetectionListener barcodeCallback;

    /**
     * Static, so it outlives the instance. onCreate reads it from the "Scanner" preference: any
     * value equal to "Vision" ignoring case, which is also the default, selects Vision. Only
     * switchScanner changes it afterwards, and each start, stop and restart path branches on it.
     */
    public static boolean visionMode = false;
    public VisionCameraSource visionCamera;
    /**
     * True between surfaceCreated and surfaceDestroyed, and reset by switchScanner;
     * initSurfaceView starts the zxing camera at once when it is true and otherwise waits for
     * surfaceCreated.
     */
    public boolean surfaceReady;
    /**
     * Built by playEnvelopeFlyAnimation once the event config has loaded; until then it is null
     * and playAnimationOnEnvelope does nothing.
     */
    public AnimationSet envelopeAnimation;
    /**
     * Set by setupVisionDetector from BarcodeDetector.isOperational; when false, startVisionCamera
     * switches to the zxing engine.
     */
    public boolean googleVisionOk = true;
    /**
     * Last SMS QR text handed to the messaging app, kept so the same code is not launched again;
     * cleared 1 s after that screen returns canceled.
     */
    public String lastSmsCode = "";
    /**
     * Counts consecutive damaged reads. At 60 a toast suggests manual entry and the count
     * restarts, and any accepted read resets it to 0.
     */
    public int badReadCount = 0;

    /**
     * Shows one camera frame and hides the other, and shows the scanner_view surface, found
     * through the activity, only for zxing. A failed lookup is logged to Crashlytics and leaves
     * the frame switch already made in place.
     */
    public void setScannerVisible(boolean visionVisible) {
        visionCameraFrame.setVisibility(visionVisible ? View.VISIBLE : View.INVISIBLE);
        zxingCameraFrame.setVisibility(visionVisible ? View.INVISIBLE : View.VISIBLE);

        try {
            if (hostActivity == null) {
                hostActivity = CaptureFragment.this.getActivity();
            }

            SurfaceView visionSurface = (SurfaceView) hostActivity.findViewById(R.id.scanner_view);
            if (visionSurface != null) {
                visionSurface.setVisibility(visionVisible ? View.INVISIBLE : View.VISIBLE);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log(ex.toString());
        }

    }

    /**
     * Finds the views, wires the tool layout, the unread badge and the sound objects, then starts
     * loadEventConfig and bindClickListeners, whose code uses those fields. Assumes the host is a
     * MainActivity, which supplies the shared sound player.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_capture, container, false);
        titleText = (TextView) rootView.findViewById(R.id.tv_bar_title);
        visionCameraFrame = (RelativeLayout) rootView.findViewById(R.id.frame_camera_vision);
        zxingCameraFrame = (FrameLayout) rootView.findViewById(R.id.frame_camera_zxing);
        viewfinder = (ViewfinderView) rootView.findViewById(R.id.viewfinder_content);
        toolbarLayout = (RelativeLayout) rootView.findViewById(R.id.toolbar);
        scanNotifyImage = (ImageView) rootView.findViewById(R.id.iv_scan_notify);
        graphicOverlay = (GraphicOverlay) rootView.findViewById(R.id.graphicOverlay);

        giftImage = (ImageView) rootView.findViewById(R.id.iv_gift);
        diamondText = rootView.findViewById(R.id.tv_diamond);
        pointText = rootView.findViewById(R.id.tv_point);
        diamondLayout = rootView.findViewById(R.id.rl_diamond);
        pointLayout = rootView.findViewById(R.id.rl_point);
        scanContainer = rootView.findViewById(R.id.rl_scan);
        blackOverlay = rootView.findViewById(R.id.v_black);
        manualInputLayout = rootView.findViewById(R.id.rl_manulInput);
        toolbarWallpaper = rootView.findViewById(R.id.iv_toolbar_wallpaper);
        giftTopImage = rootView.findViewById(R.id.iv_giftTop);
        announcementLayout = rootView.findViewById(R.id.rl_announcement);
        announcementText = rootView.findViewById(R.id.tv_announcement);
        closeButton = rootView.findViewById(R.id.iv_close);
        envelopeImage = rootView.findViewById(R.id.iv_envelope);
        leftEventIcon = rootView.findViewById(R.id.iv_left_event_icon);

        // Raised above their siblings so the camera views in the same container do not cover the
        // gift button or the flying envelope.
        giftImage.bringToFront();
        envelopeImage.bringToFront();

        bindTools(rootView);
        try {
            scannerSurface = (SurfaceView) rootView.findViewById(R.id.scanner_view);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().log(ex.toString());
        }
        // Unread-news badge on the notify icon, top end; onResume and the news click handlers set
        // its number.
        pointBadge = new QBadgeView(hostActivity);
        pointBadge.bindTarget(scanNotifyImage);
        pointBadge.setGravityOffset(2.5F, true);
        pointBadge.setBadgeGravity(Gravity.TOP | Gravity.END);

        initViews();

        soundEffectPlayer = ((MainActivity) hostActivity).getSoundPlayer();
        soundPlayer = new SoundLoader(hostActivity);
        soundPackManager = ((MyApplication) hostActivity.getApplicationContext()).getStorage();
        soundTrackEnabled = AppHelper.getBooleanPref(hostActivity, "isSoundTrack", true);
        soundPackManager.setLoaded(soundTrackEnabled);
        scannedInvoices = new StringBuffer();
        // Shows the stored point total before any scan; applyScanRewards and refreshPointText keep
        // it current later.
        int point = AppHelper.getIntPref(hostActivity, "point", 0);
        pointText.setText(String.valueOf(point));

        // Restarted by every read in onDecodeResult and shut down in onDestroy.
        screenOnTimer = new ScreenOnTimer(hostActivity);

        loadEventConfig();
        loadLeftEventIcon();


        // Must follow the soundEffectPlayer lookup: the scratch-card dialog is built with it.
        bindClickListeners();

        // 攝影機掃描範圍
        WindowManager wm = (WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        String size = metrics.heightPixels + ", " + metrics.widthPixels + ", " + AppUtil.getStatusBarHeight(getActivity());
        // The zxing frame takes the full display size, then is made taller by the status bar
        // height with a matching negative top margin, and is shifted up 60 dp. On a 2000 px
        // display with a 60 px status bar, it is 2060 px tall and starts 60 px above the parent
        // before the shift.
        RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
        cameraParams.setMargins(0, -AppUtil.getStatusBarHeight(getActivity()), 0, 0);
        cameraParams.height = metrics.heightPixels + AppUtil.getStatusBarHeight(hostActivity);
        zxingCameraFrame.setLayoutParams(cameraParams);
        zxingCameraFrame.setTranslationY(-DensityUtil.dpToPx(hostActivity, 60));
        return rootView;
    }

    /**
     * Picks the tool layout from scanMode. Version B, for any non-zero mode, shows its buttons
     * directly; version A keeps them in a toolbox panel.
     */
    public final void bindTools(View v) {
        //0為手電筒+工具箱(A版) 1為手電筒+3碼(B版)
        scanMode = AppHelper.computeDigitChecksum(hostActivity, 2);
        scanMode = 1;
        if (scanMode == 0) {
            bindToolsA(v);
        } else {
            bindToolsB(v);
        }
    }

    /**
     * Version A relabels the right-top button as the toolbox and gives the exchange, flashlight
     * and manual-input buttons inside toolsLayout their listeners; onToolsClick shows or hides
     * that panel.
     */
    public final void bindToolsA(View v) {
        threeMaLayoutA = (RelativeLayout) v.findViewById(R.id.rl_3maA);
        flashlightLayoutA = (RelativeLayout) v.findViewById(R.id.rl_flashlightA);
        rightTopButton = (TextView) v.findViewById(R.id.tv_rightTop);
        manualInputLayoutA = (RelativeLayout) v.findViewById(R.id.rl_manulInputA);
        toolsLayout = (RelativeLayout) v.findViewById(R.id.rl_toolsA);
        rightTopButton.setText("工具箱");

        threeMaLayoutA.setOnClickListener(exchangeClickListener);
        flashlightLayoutA.setOnClickListener(flashlightClickListener);

        manualInputLayoutA.setOnClickListener(v1 -> openManualInput(v1));
    }

    /**
     * Version B shows both buttons and moves the gift button to the bottom-right corner, 10 dp
     * from the right and 60 dp from the bottom; populateGiftList later stacks the menu rows upward
     * from there.
     */
    public final void bindToolsB(View v) {
        threeMaLayoutB = (RelativeLayout) v.findViewById(R.id.rl_3maB);
        flashlightLayoutB = (RelativeLayout) v.findViewById(R.id.rl_flashlightB);

        threeMaLayoutB.setVisibility(View.VISIBLE);
        flashlightLayoutB.setVisibility(View.VISIBLE);

        threeMaLayoutB.setOnClickListener(exchangeClickListener);
        flashlightLayoutB.setOnClickListener(flashlightClickListener);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, AppHelper.dpToPx(hostActivity, 10), AppHelper.dpToPx(hostActivity, 60));
        giftImage.setLayoutParams(params);

    }


    /**
     * Routes preview errors to onError. CameraManager is initialised here only for zxing, since
     * the Vision path builds its own camera source in setupVisionDetector.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        cameraPreview = (CameraSourcePreview) view.findViewById(R.id.preview);
        cameraPreview.setOnCameraErrorListener(this);

        if (!visionMode) {
            CameraManager.init(hostActivity);
        }

        setScannerVisible(visionMode);
    }

    public ViewfinderView getViewfinder() {
        return viewfinder;
    }

    /**
     * Returns the handler living on the zxing decode thread, or null while no decode loop runs.
     */
    public Handler getHandler() {
        return zxingHandler;
    }

    /**
     * Reads the engine choice and per-user settings before any view exists. visible, from the base
     * class, starts true only when the configured start page index is 0, and onResume starts a
     * camera only while it is true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        visionMode = AppHelper.getStringPref(hostActivity, "Scanner", "Vision").equalsIgnoreCase("Vision");
        super.onCreate(savedInstanceState);


        visible = AppHelper.getIntPref(hostActivity, "default_page_index", 0) == 0;
        soundEnabled = AppHelper.getBooleanPref(hostActivity, "isSound", true);
        vibrateEnabled = AppHelper.getBooleanPref(hostActivity, "isVibrate", true);
        bound = AppHelper.getBooleanPref(hostActivity, "isBind", false);
        shareCount = AppHelper.getIntPref(hostActivity, "shareCount", 0);

        AppHelper.logDeviceInfo(getContext());
    }

    /**
     * Looks the surface up lazily if it is not yet held; any exception is logged and null
     * returned, so callers must check the result.
     */
    public SurfaceHolder getScannerHolder() {
        try {
            if (scannerSurface == null) {
                scannerSurface = (SurfaceView) rootView.findViewById(R.id.scanner_view);
            }

            SurfaceHolder scanSurface = scannerSurface.getHolder();
            return scanSurface;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log(ex.toString());
        }

        return null;
    }

    /**
     * Camera work is deferred through mainHandler. For zxing the surface is prepared and the
     * camera restarted after 100 ms; for Vision the detector and source are built after 500 ms if
     * none exists. Both restarts are skipped while the host shows its blur screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainHostActivity = (MainActivity) hostActivity;
        if (visible) {
            pointBadge.setBadgeNumber(AppHelper.getIntPref(hostActivity, "unread_number", 0));
        }

        if (hostActivity instanceof MainActivity && visible) {
            Analytics.logScreenView(hostActivity, "輸入發票頁面");
            if (!visionMode) {
                initSurfaceView();

                if (!mainHostActivity.isBlurScreenVisible()) {
                    scheduleCameraRestart(100);
                }
            }

            if (visionMode) {

                if (visionCamera == null) {
                    // With no camera source yet, the 400 ms restart below finds visionCamera null
                    // and starts nothing; the camera actually starts when setupVisionDetector
                    // calls startVisionCamera at 500 ms.
                    mainHandler.postDelayed(() -> {
                        setupVisionOnResume();
                    }, 500);
                }

                if (!mainHostActivity.isBlurScreenVisible()) {
                    scheduleCameraRestart(400);
                }
            }
        }


    }

    /**
     * Vision stops only 400 ms later and only while visible. zxing is torn down at once: the
     * decode loop quits, its thread is interrupted and the driver is closed. Both fields are then
     * nulled, so restartZxingDecode does nothing until a new loop exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (visible && visionMode) {
            scheduleStopCamera(400);
        }
        if (!visionMode) {
            scanning = false;
            if (zxingHandler != null) {
                zxingHandler.quitSynchronously();
                zxingHandler = null;
            }
            if (zxingThread != null) {
                zxingThread.interrupt();
                zxingThread = null;
            }
            if (CameraManager.getInstance() != null) {
                CameraManager.getInstance().closeDriver();
            }
        }
    }

    /**
     * Resets both static flags, releases the screen timer, preview and seller sound loader, and
     * removes any pending closeScanRunnable so it cannot restart decoding afterwards.
     */
    @Override
    public void onDestroy() {
        DialogUtils.isPeriodDialogShown = false;
        bound = false;
        super.onDestroy();
        if (screenOnTimer != null) {
            screenOnTimer.shutdown();
        }
        if (cameraPreview != null) {
            cameraPreview.release();
        }
        mainHandler.removeCallbacks(closeScanRunnable);
        if (soundPlayer != null) {
            soundPlayer.release();
        }
    }

    public final void startVisionCamera() {
        if (hostActivity == null) return;

        // Setting both times 250 ms ahead blocks reads for the first 1000 ms. onDecodeResult drops
        // reads within 750 ms of lastScanStartTime, so a start at t accepts codes only from
        // t+1000.
        lastScanStartTime = lastScanTime = System.currentTimeMillis() + 250;
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(hostActivity);
        // A missing or outdated Play services install shows its error dialog with request code
        // 9001, but the method carries on.
        if (errorCode != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(hostActivity, errorCode, 9001).show();
            Analytics.logEvent(hostActivity, "Google Vision 跳出 play services ErrorDialog " + Build.BRAND + ", " + Build.MANUFACTURER + ", " + Build.MODEL);
        }

        // If setupVisionDetector found the detector not operational, the page falls back to zxing:
        // its camera restarts after 1 s and the notice appears after 1.5 s.
        if (!googleVisionOk) {
            switchScanner(false);
            CameraManager.init(hostActivity);
            scheduleCameraRestart(1000);
            Analytics.logEvent(hostActivity, "Google Vision 失效，自動切換為Zxing " + Build.BRAND + ", " + Build.MANUFACTURER + ", " + Build.MODEL);
            mainHandler.postDelayed(CaptureFragment.this::showVisionFallbackNotice, 1500);
        }

        if (visionCamera != null) {
            try {
                cameraPreview.start(visionCamera, graphicOverlay);
                scanning = true;
            } catch (IOException e) {
                visionCamera.release();
                visionCamera = null;
            } catch (SecurityException ex) {
                onError(ex);
            }
        }

    }

    private void showVisionFallbackNotice() {
        AppHelper.showLongMessageIfActive(hostActivity, "目前新版掃描引擎無法使用，已自動切換為舊版掃描引擎");
    }

    /**
     * Each call starts a new thread and replaces the field; startCameraForHolder quits the
     * previous handler before calling this.
     */
    public void startZxingThread() {
        zxingThread = new Thread(this::runZxingLoop);
        zxingThread.start();
    }

    /**
     * CaptureActivityHandler is created on this thread after Looper.prepare, so its messages run
     * here. Looper.loop blocks until the handler is quit in onPause, switchScanner or the next
     * startCameraForHolder.
     */
    private void runZxingLoop() {
        Looper.prepare();
        // scanning is set before the handler is created, so isScanning can be true while
        // zxingHandler is still null.
        scanning = true;
        String characterSet = "utf-8";
        zxingHandler = new CaptureActivityHandler(this, null, characterSet);
        Looper.loop();
    }

    /**
     * Parses the raw QR text and, when it yields an invoice number, looks up any stored copy and
     * runs processItem for the prize check and local save. It then counts the invoice and, with
     * network, starts the finance and point lookups whose callbacks finish the result.
     * ignoreGoogle skips processItem, which rescanWithPeriod has already run. Synchronized on the
     * fragment.
     */
    public final synchronized void scanInvoice(final String rawCode, final boolean isCamera, final boolean ignoreGoogle) {
        MyApplication application = (MyApplication) hostActivity.getApplication();
        MainActivity mainHostActivity = (MainActivity) hostActivity;
        String code = rawCode.trim();
        InvoiceRecord decoder = new InvoiceRecord(code);
        // Cleared per scan, so only this scan's processItem can lock out the later seller sound.
        scanLocked = false;

        if (!AppHelper.isBlankOrDefault(decoder.invoiceNumber)) {
            final Item scanItem = new Item();
            // AppUtil decides from the decoded date whether the invoice falls on an even-month end
            // day; such invoices are treated below as possibly belonging to two periods.
            boolean isLegacyInvoice = AppUtil.isEvenMonthEndDay(decoder.gregorianDate);

            scanItem.setRandom_num(decoder.randomCode);
            scanItem.setCreateTime(String.valueOf(System.currentTimeMillis()));
            scanItem.setMoney(decoder.totalAmount);
            scanItem.setDate(decoder.gregorianDate);
            scanItem.setPeriod(decoder.period);
            scanItem.setInvoice(decoder.invoiceNumber);
            scanItem.setSellerBan(decoder.sellerId);
            scanItem.setRaw(decoder.raw);
            scanItem.setRemark(AppUtil.buildItemJson(decoder.remark, decoder.extraFirst, decoder.extraSecond));

            Item destScanItem;
            if (application != null) {
                // Legacy invoices are looked up in their decoded period if stored there, otherwise
                // in the next period.
                if (isLegacyInvoice) {
                    if (application.getClient().existsItem(scanItem))
                        destScanItem = application.getClient().findByInvoice(decoder.invoiceNumber, decoder.period);
                    else
                        destScanItem = application.getClient().findByInvoice(decoder.invoiceNumber, AppUtil.getNextPeriod(decoder.period));
                } else {
                    destScanItem = application.getClient().findByInvoice(decoder.invoiceNumber, decoder.period);
                }
            } else {
                // Without the application object, an empty Item is used as the stored copy.
                destScanItem = new Item();
            }

            if (!ignoreGoogle) {
                // For ordinary invoices, a stored point of "-1" sends the freshly decoded item to
                // processItem; any other stored point sends the stored record, with its saved
                // point and seller.
                if (!isLegacyInvoice) {
                    if (destScanItem.getPoint().equals("-1")) {
                        processItem(scanItem);
                    } else {
                        processItem(destScanItem);
                    }

                } else {
                    // A boundary-day invoice with no stored copy asks the user which period it
                    // belongs to. Long.MAX_VALUE blocks further reads until the choice is saved,
                    // and the method returns before counting or querying; rescanWithPeriod repeats
                    // those steps.
                    if (destScanItem.getInvoice().isEmpty()) {
                        DialogUtils.showPeriodSelectDialog(hostActivity, scanItem, newPeriod -> rescanWithPeriod(rawCode, scanItem, newPeriod));
                        lastScanStartTime = Long.MAX_VALUE;
                        return;
                    } else {
                        processItem(destScanItem);
                    }
                }
            }

            // Substring check on the concatenated numbers, so the counter skips invoices this
            // fragment has already seen.
            if (!scannedInvoices.toString().contains(decoder.invoiceNumber)) {
                scannedInvoices.append(decoder.invoiceNumber);
                scannedCount++;
            }

            if (!notDropChecked) {
                notDropChecked = true;
                // shouldShowNotDrop limits the dialog to once per calendar month after the user
                // opts out of reminders.
                if (shouldShowNotDrop()) DialogUtils.showDropInvoiceDialog(hostActivity,
                        dontRemind -> markNotDropShown(dontRemind));
            }

            if (AppHelper.isNetworkAvailable(hostActivity)) {
                // The finance lookup runs only when the stored copy has no saved JSON, so each
                // invoice is fetched until handleFinanceResponse stores it.
                if (destScanItem.getJson_string().isEmpty()) {
                    decoder.queryInvoice(hostActivity, (success, response) -> handleFinanceResponse(scanItem, application, decoder, success, response));
                }
                // A negative stored point sends the invoice to the point lookup. Zero or more
                // shows the result toast with +0 and an already-scanned message at once.
                if (Integer.parseInt(destScanItem.getPoint()) < 0) {
                    decoder.queryInvoiceByText(hostActivity, (success, response) -> handleInvoiceLookup(scanItem, application, mainHostActivity, destScanItem, success, response));
                } else {
                    showPrizeToast(scanItem, 1, 0);
                    AppHelper.showToastIfActive(hostActivity, "此張發票已被掃描過");
                }

                // For an item with category 0, an unknown seller (-1 from the cache) is synced
                // with no callback, so this scan stores no category. A cached category is written
                // to the stored invoice immediately.
                if (scanItem.getCategory() == 0) {
                    if (SellerCategoryCache.getInstance().getCategory(scanItem.getSellerBan()) == -1) {
                        Set<String> bans = new HashSet<String>();
                        bans.add(scanItem.getSellerBan());
                        SellerCategoryCache.getInstance().syncCategories(bans, hostActivity, null);
                    } else {
                        application.getClient().updateCategoryByInvoice(scanItem.getInvoice(),
                                SellerCategoryCache.getInstance().getCategory(scanItem.getSellerBan()));
                    }
                }
            } else if (!AppHelper.isTwoHalfSecDebounced()) {
                AppHelper.showToastIfActive(hostActivity, "請開啟網路以獲得點數");
            }

        } else {
            // Text with no invoice number gives a rate-limited hint. zxing is asked to decode
            // again, while Vision keeps delivering frames on its own.
            if (!AppHelper.isTwoHalfSecDebounced()) {
                AppHelper.showToastIfActive(hostActivity, "QRCode錯誤，請手動輸入發票資料");
            }

            if (!visionMode) restartZxingDecode();
        }
    }

    /**
     * The key is the year followed by the zero-based month with no separator, so it changes every
     * month. The default "-1" never matches, so the dialog is due until the user opts out.
     */
    public final boolean shouldShowNotDrop() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        String isShow = AppHelper.getStringPref(hostActivity, "isShowNotDropDialog", "-1");
        if (!("" + year + month).equals(isShow)) {
            return true;
        }
        return false;
    }

    /**
     * Only an opt-out stores the current month key; without it the reminder is due again the next
     * time a fragment instance checks.
     */
    private void markNotDropShown(boolean dontRemind) {
        if (dontRemind) {
            Calendar calendar = Calendar.getInstance();
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            AppHelper.putStringPref(hostActivity, "isShowNotDropDialog", "" + year + month);
        }
    }

    /**
     * Called from the period dialog. After the item is saved, scanInvoice runs again with
     * ignoreGoogle true, so counting and the network lookups happen without a second save.
     */
    private void rescanWithPeriod(String rawCode, Item item, boolean updatePeriod) {
        if (updatePeriod) {
            // The user chose the next period, so the item is moved on one period before it
            // is saved.
            item.setPeriod(AppUtil.getNextPeriod(item.getPeriod()));
        }
        processItem(item);
        scanInvoice(rawCode, true, true);
    }

    /**
     * On code "200" with an invPeriod, recomputes the amount from the detail lines, fixes the
     * stored amount and period when they differ, and saves the raw JSON. Any other outcome,
     * including a JSON exception, is only logged.
     */
    private void handleFinanceResponse(Item item, MyApplication application, InvoiceRecord decoder, boolean success, JSONObject response) {
        try {
            String respCode = response == null ? null : response.getString("code");

            if (success && respCode.equals("200")) {

                if (response.has("invPeriod")) {
                    Analytics.logEvent(hostActivity, "掃描財政部成功");
                    String invNum = response.getString("invNum");
                    String invPeriod = response.getString("invPeriod");
                    JSONArray items = response.getJSONArray("details");
                    Double total = 0.;

                    if (items.length() != 0) {
                        for (int j = 0; j < items.length(); ++j) {
                            JSONObject currItem = items.getJSONObject(j);
                            Double itemAmount = currItem.getDouble("amount");

                            total += itemAmount;
                        }
                    }

                    // A whole sum prints like "75.0", so a trailing ".0" is cut: details of 45.0
                    // and 30.0 give "75", while 12.5 stays "12.5".
                    String totalAmount = total.toString();
                    if (totalAmount.length() >= 2 && totalAmount.endsWith(".0")) {
                        totalAmount = totalAmount.substring(0, totalAmount.length() - 2);
                    }

                    if (!item.getMoney().equals(totalAmount)) {
                        item.setMoney(totalAmount);
                        application.getClient().updateItem(item);
                    }
                    // When the service reports a different period, the stored record moves to it
                    // and the item follows, so the JSON below is saved under the corrected period.
                    if (!invPeriod.equals(decoder.period)) {
                        application.getClient().updatePeriod(invNum, decoder.period, invPeriod);
                        item.setPeriod(invPeriod);
                    }
                    application.getClient().updateJson(invNum, item.getPeriod(), response.toString());
                } else {
                    Analytics.logEvent(hostActivity, "掃描財政部失敗（發票尚未開立）");
                }

            } else {
                Analytics.logEvent(hostActivity, "掃描財政部失敗");
            }

        } catch (Exception ex) {

            if (hostActivity instanceof MainActivity) {
                Analytics.logEvent(hostActivity, "掃描財政部失敗");
            }

            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().log(ex.toString());
        }
    }

    /**
     * On success, picks a seller name, collects bonus and holiday display settings with defaults,
     * and credits points only for a positive point on an invoice the server had not seen. It
     * stores seller and point locally and passes everything to handleScanResult on the UI thread.
     * On failure it shows the server's message, and status 402 also marks the invoice with point
     * -2.
     */
    private void handleInvoiceLookup(Item scanItem, MyApplication application, MainActivity mainHostActivity, Item destScanItem, boolean success, JSONObject jsonResponse) {
        if (success) {
            try {
                String invNum;
                String invPeriod;
                String sellerName;
                String bonusName;
                int bonusMultiple;
                int envelope;
                int isToday;
                String holidayFirstColor;
                String holidayFirstTerm;
                String holidaySecondColor;
                String holidaySecondTerm;
                String holidayCenterIcon;
                String bonusNameColor;
                String bonusNameCenterIcon;
                String bonusSecondTerm;
                String bonusSecondColor;

                invNum = jsonResponse.optString("invNum");
                invPeriod = jsonResponse.optString("invPeriod");

                // Name order is parent nickname, then parent name, then the plain seller name;
                // optString returns "" for a missing key, so an absent field falls through.
                if (!jsonResponse.optString("sellerParentNickname").isEmpty()) {
                    sellerName = jsonResponse.optString("sellerParentNickname");
                } else {
                    if (!jsonResponse.optString("sellerParentName").isEmpty()) {
                        sellerName = jsonResponse.optString("sellerParentName");
                    } else {
                        sellerName = jsonResponse.optString("sellerName");
                    }
                }

                //取得奬金名稱與乘數
                bonusName = jsonResponse.optString("bouns_name", "");
                bonusMultiple = jsonResponse.optInt("bouns_multiple", 0);
                envelope = jsonResponse.optInt("envolope", 0);
                isToday = jsonResponse.optInt("is_today", 0);
                holidayFirstColor = jsonResponse.optString("holiday_first_color", "FF0000");
                holidayFirstTerm = jsonResponse.optString("holiday_first_term", "");
                holidaySecondColor = jsonResponse.optString("holiday_second_color", "F9A602");
                holidaySecondTerm = jsonResponse.optString("holiday_second_term", "+1");
                holidayCenterIcon = jsonResponse.optString("holiday_center_icon", "");
                bonusNameColor = jsonResponse.optString("bouns_name_color", "00FF00");
                bonusNameCenterIcon = jsonResponse.optString("bouns_name_center_icon", "");
                bonusSecondTerm = jsonResponse.optString("bouns_second_term", "");
                bonusSecondColor = jsonResponse.optString("bouns_second_color", "0000FF");

                // Left empty here and filled by handleScanResult, then read by applyScanRewards
                // and the scratch card.
                final HashMap map = new HashMap<>();
                final HashMap<String, String> infoMap = new HashMap<>();

                infoMap.put("holiday_first_color", holidayFirstColor);
                infoMap.put("holiday_first_term", holidayFirstTerm);
                infoMap.put("holiday_second_color", holidaySecondColor);
                infoMap.put("holiday_second_term", holidaySecondTerm);
                infoMap.put("holiday_center_icon", holidayCenterIcon);
                infoMap.put("bouns_name_color", bonusNameColor);
                infoMap.put("bouns_name_center_icon", bonusNameCenterIcon);
                infoMap.put("bouns_second_term", bonusSecondTerm);
                infoMap.put("bouns_second_color", bonusSecondColor);

                // Unlike the optional fields, point and is_exist use getInt and getString, so a
                // response missing either throws into the catch below and no result is shown.
                int point = jsonResponse.getInt("point");
                boolean isExist = jsonResponse.getString("is_exist").equals("1");
                final boolean isLogin = AppHelper.getBooleanPref(hostActivity, "LoginState", false);
                int invoicePointCount = AppHelper.getIntPref(hostActivity, "invoice", 0);

                // Invoices that earn points are counted in the "invoice" preference; repeats and
                // zero-point results get a rate-limited toast instead.
                if (point > 0 && !isExist) {
                    scanItem.setPoint(String.valueOf(point));
                    AppHelper.putIntPref(hostActivity, "invoice", invoicePointCount + 1);
                } else if (!AppHelper.isTwoHalfSecDebounced()) {
                    showPrizeToast(scanItem, 1, point);
                    AppHelper.showToastIfActive(hostActivity, "此張發票已被掃描過");
                }
                application.getClient().updateSellerAndPoint(invNum, invPeriod, sellerName, String.valueOf(point));

                hostActivity.runOnUiThread(() -> handleScanResult(scanItem, isToday, isLogin, point, sellerName, map, bonusName, bonusMultiple, envelope, isExist, mainHostActivity, infoMap));
            } catch (Exception ex) {

                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().log(ex.toString());
            }
        } else {
            if (jsonResponse != null) {
                if (!AppHelper.isTwoHalfSecDebounced()) {
                    String message;

                    // Status 402 marks the stored invoice with point -2. Both branches read "msg",
                    // then "message", then their own fixed fallback text.
                    if (jsonResponse.optString("statusCode", "").equals("402")) {
                        application.getClient().updatePointByInvoice(destScanItem.getInvoice(), destScanItem.getPeriod(), String.valueOf(-2));

                        try {
                            message = jsonResponse.getString("msg");
                        } catch (JSONException e) {
                            try {
                                message = jsonResponse.getString("message");
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                message = "客戶端異常";
                            }
                        }
                    } else {
                        try {
                            message = jsonResponse.getString("msg");
                        } catch (JSONException e) {
                            try {
                                message = jsonResponse.getString("message");
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                message = "無法支援此條碼資料格式，請手動輸入發票";
                            }
                        }
                    }
                    AppHelper.showToastIfActive(hostActivity, message);
                }
            } else {
                // With no response object, a connection message is shown, without the rate limit.
                AppHelper.showToastIfActive(hostActivity, "當前網路連線不穩，請稍後再試！");
            }
        }
    }

    private void handleScanResult(Item scanItem, final int todayDraw, boolean isLogin, int point, String sellerName,
                                  HashMap map, String bonusName, int bonusMultiple, int envelope, boolean isExist,
                                  MainActivity mainHostActivity, HashMap<String, String> infoMap) {
        // While the period is at status 0, a scan that leads to no scratch card plays the seller
        // sound, or the failure tone when no sound pack matches. That covers a non-draw day, a
        // logged-out user, or a draw day with zero points. Nothing plays if processItem has just
        // played a notice.
        if (AppUtil.checkPeriodStatus(scanItem.getPeriod()) == 0 && (todayDraw == 0 || (!isLogin) || (todayDraw == 1 && point == 0))) {
            if (!scanLocked) {
                if (sellerName.isEmpty() || !soundPackManager.isLoaded() || !soundPackManager.hasSoundPack(sellerName)) {
                    notifyScanFailure();
                } else {
                    scanItem.setSellerName(sellerName);
                    checkSellerAndVibrate(scanItem);
                }
            }
        }

        // Values are stored as strings because applyScanRewards parses them back with
        // Integer.parseInt and Boolean.parseBoolean.
        map.put("bouns_name", bonusName);
        map.put("bouns_multiple", String.valueOf(bonusMultiple));
        map.put("point", String.valueOf(point));
        map.put("envelope", String.valueOf(envelope));
        map.put("is_exist", String.valueOf(isExist));
        map.put("is_today", String.valueOf(todayDraw));

        // A logged-in scan on a draw day also claims the daily scan task. The request is signed by
        // AES-encrypting the user's access token, and a successful claim shows the achievement
        // toast.
        if (isLogin && todayDraw == 1) {
            String publicKey = "YOUR_SIGNING_KEY";
            String userToken = AppHelper.getStringPref(hostActivity, "keyCWC_access_token", "");
            String sign = StringCipher.encryptAes(publicKey, userToken);
            String task = "daily_achieves_scan";

            InvoiceApi.claimBonus(hostActivity, "G4E3", true, sign, task, 0, (success, resultAward) -> showScanResultOnUi(mainHostActivity, success, resultAward));
        }

        // Kept for completeScanResult, which runs after the scratch card closes and receives no
        // item.
        currentItem = scanItem;

        //一般刮刮樂:顯示特別奬券
        if (todayDraw == 1 && (isLogin) && point > 0) {
            // The card closes after this delay; scheduleResultDisplay restarts the camera 500 ms
            // and shows the result 1500 ms after it. Until then reads are ignored and the camera
            // is stopped.
            infoMap.put("guagua_close_delay", "2000");
            ignoreScans = true;
            scheduleStopCamera(0);
            if (soundEnabled && !mainHostActivity.isScanBlocked()) {
                soundEffectPlayer.playGuaguaShowSound();
            }

            if (sellerName.isEmpty() || !soundPackManager.isLoaded() || !soundPackManager.hasSoundPack(sellerName)) {
                notifyScanFailure();
            } else {
                scanItem.setSellerName(sellerName);
                checkSellerAndVibrate(scanItem);
            }

            scratchCardDialog.show(point, map, infoMap);
        } else {
            // Without a card, the rewards and the toast are applied at once.
            applyScanRewards(map, infoMap);
            showPrizeToast(scanItem, 1, point);
        }
    }

    /**
     * Only a successful claim shows anything; a failed claim is silent.
     */
    private void showScanResultOnUi(MainActivity mainHostActivity, boolean success, String resultAward) {
        if (success) {
            hostActivity.runOnUiThread(() -> {
                showToastOnUi(mainHostActivity, resultAward);

            });
        }
    }

    private void clearViewfinderResult() {
        viewfinder.clearResultBitmap();
    }

    private void showToastOnUi(MainActivity mainHostActivity, String resultAward) {
        mainHostActivity.refreshAllFragments();
        AchievementQueue.showAchievementToastNow(hostActivity, resultAward);
    }

    /**
     * Saves the gift and banner image URLs, builds the timed gift slots, and fills pointEvents and
     * diamondEvents with entries whose "ver" is at most the app version. It then builds the gift
     * menu, gift image and envelope animation on the UI thread. Each call appends to the lists,
     * and a JSON error keeps any entries added before it.
     */
    private void parseEventConfig(boolean success, JSONObject jsonConfig) {
        if (success) {
            try {
                JSONObject android = jsonConfig.getJSONObject("android");
                JSONObject pointDiamond = android.getJSONObject("List1");
                JSONObject rightList = android.getJSONObject("List2");

                JSONArray pointDiamondArray = pointDiamond.getJSONArray("ary");
                JSONArray rightArray = rightList.getJSONArray("ary");

                String giftImgUrl = AppHelper.getJsonString(android, "dialogueImage");
                String eventListBannerImage = AppHelper.getJsonString(android, "bannerImage");
                String version;

                float currentVersion = 4.7f;
                String currAppVersion = AppHelper.getAppVersionName(hostActivity);
                // Debug builds carry a "-debug" suffix that is stripped before parsing.
                // "4.8-debug" gives 4.8, so an entry with ver 5 is skipped and one with ver 4 is
                // kept.
                if (currAppVersion.contains("-debug")) {
                    String[] appVersions = currAppVersion.split("-debug");
                    if (appVersions.length > 0 && appVersions[0] != null) {
                        version = appVersions[0];
                        currentVersion = Float.parseFloat(version);
                    }
                } else {
                    version = AppHelper.getAppVersionName(hostActivity);
                    currentVersion = Float.parseFloat(version);
                }
                AppHelper.putStringPref(hostActivity, "giftTopImgUrl", giftImgUrl);
                AppHelper.putStringPref(hostActivity, "eventListBannerImage", eventListBannerImage);

                if (android.has("dialogueSpecials")) {
                    JSONArray dialogueSpecials = android.getJSONArray("dialogueSpecials");

                    for (int i = 0; i < dialogueSpecials.length(); ++i) {
                        JSONObject dialogueSpecial = dialogueSpecials.getJSONObject(i);
                        GiftTimeSlot gts = new GiftTimeSlot(dialogueSpecial.getString("startTime"), dialogueSpecial.getString("endTime"), dialogueSpecial.getString("image"));
                        giftTimeSlots.add(gts);
                    }
                }

                for (int i = 0; i < pointDiamondArray.length(); ++i) {
                    JSONObject item = pointDiamondArray.getJSONObject(i);
                    if (currentVersion < item.getInt("ver"))
                        continue;
                    EventItem e = new EventItem(item.getInt("id"), item.getString("title"), item.getString("url"),
                            item.getString("image"), item.getInt("order"));
                    pointEvents.add(e);
                }

                for (int i = 0; i < rightArray.length(); ++i) {
                    JSONObject item = rightArray.getJSONObject(i);
                    if (currentVersion < item.getInt("ver"))
                        continue;
                    EventItem e = new EventItem(item.getInt("id"), item.getString("title"), item.getString("url"),
                            item.getString("image"), item.getInt("order"));
                    diamondEvents.add(e);
                }

                // The reply can arrive off the main thread, so view work is posted to the UI
                // thread.
                hostActivity.runOnUiThread(() -> refreshGiftAndEnvelope(giftImgUrl));
            } catch (JSONException ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().log(ex.toString());
            }
        }
    }

    private void refreshGiftAndEnvelope(String giftImgUrl) {
        populateGiftList();
        loadGiftImage(giftImgUrl);
        playEnvelopeFlyAnimation();
    }

    /**
     * A daily time window with its own gift image. "HH:mm" strings are cut at fixed positions, so
     * "09:30" sets hour 9 and minute 30 on the date the slot is built, with seconds from that
     * moment. A window whose end is earlier than its start never contains the current time.
     */
    public class GiftTimeSlot {
        public Calendar startTime = Calendar.getInstance();
        public Calendar endTime = Calendar.getInstance();
        public String imageUrl;

        public GiftTimeSlot(String start, String end, String imageUrl) {
            startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start.substring(0, 2)));
            startTime.set(Calendar.MINUTE, Integer.parseInt(start.substring(3, 5)));
            endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end.substring(0, 2)));
            endTime.set(Calendar.MINUTE, Integer.parseInt(end.substring(3, 5)));

            this.imageUrl = imageUrl;
        }
    }

    /**
     * Wraps setupVisionDetector for the delayed posts in onResume and markVisible.
     */
    private void setupVisionOnResume() {
        setupVisionDetector(rootView);
    }

    /**
     * Builds a QR-only detector wrapped in YuvFrameDetector, a MultiProcessor that creates one
     * tracker per new code, and a back-camera source. It records whether the detector is
     * operational, then calls startVisionCamera, which falls back to zxing when it is not.
     * barcodeCallback must already be set, as bindClickListeners does in onCreateView.
     */
    public void setupVisionDetector(View view) {
        Context context = hostActivity;
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        Detector detector = new YuvFrameDetector(barcodeDetector, 800, 800);
        detector.setProcessor(new MultiProcessor.Builder<>(new MultiProcessor.Factory<Barcode>() {

            @Override
            public Tracker<Barcode> create(Barcode barcode) {

                // SMS codes open the messaging app instead of being scanned, and returning null
                // gives that barcode no tracker. The same text is not launched again until
                // lastSmsCode is cleared.
                if (barcode.rawValue.contains("smsto:") || barcode.rawValue.contains("SMSTO:")) {
                    if (lastSmsCode.equals(barcode.rawValue)) {
                        return null;
                    }

                    lastSmsCode = barcode.rawValue;
                    // Body parts after the number are joined back with ':'. "SMSTO:123:hi:there"
                    // splits into four parts, so the address is "123" and the body "hi:there";
                    // fewer than three parts are ignored.
                    String[] phoneNumbers = lastSmsCode.split(":");

                    if (phoneNumbers.length < 3) return null;

                    Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setData(Uri.parse("smsto:"));
                    launchIntent.setType("vnd.android-dir/mms-sms");
                    launchIntent.putExtra("address", phoneNumbers[1]);
                    if (phoneNumbers.length == 3) {
                        launchIntent.putExtra("sms_body", phoneNumbers[2]);
                    } else {
                        String bodyText = "";
                        for (int i = 2; i < phoneNumbers.length; i++) {
                            if (i != phoneNumbers.length - 1) {
                                bodyText += phoneNumbers[i] + ":";
                            } else {
                                bodyText += phoneNumbers[i];
                            }
                        }

                        launchIntent.putExtra("sms_body", bodyText);
                    }

                    startActivityForResult(launchIntent, 0);
                    return null;
                }

                // Other codes get a tracker that draws a check icon on the overlay and reports to
                // barcodeCallback, which leads to onDecodeResult.
                BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay,
                        ((BitmapDrawable) hostActivity.getResources().getDrawable(R.drawable.icon_check)).getBitmap());
                return new BarcodeTracker(graphicOverlay, graphic, barcodeCallback);
            }
        }).build());

        if (!barcodeDetector.isOperational()) {
            googleVisionOk = false;

            AppHelper.putBooleanPref(hostActivity, "GoogleVisionOperational", false);

            Analytics.logEvent(hostActivity, "Google Vision 載入失敗 v." + AppHelper.getAppVersionName(context) + Build.BRAND + ", " + Build.MANUFACTURER + ", " + Build.MODEL);
            // Registering a null receiver for ACTION_DEVICE_STORAGE_LOW returns the current sticky
            // broadcast if there is one, so a non-null result means storage is low.
            boolean hasLowStorage = context.registerReceiver(null, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null;

            if (hasLowStorage) {
                Toast.makeText(hostActivity, "手機空間不足！", Toast.LENGTH_LONG).show();
                Analytics.logEvent(hostActivity, "Google Vision 手機空間不足！");
            }
        } else {
            googleVisionOk = true;

            // The preference remembers an earlier failure, so a recovery is logged once.
            if (!AppHelper.getBooleanPref(hostActivity, "GoogleVisionOperational", true)) {
                Analytics.logEvent(hostActivity, "Google Vision 重新開啟後成功 " + Build.BRAND + ", " + Build.MANUFACTURER + ", " + Build.MODEL);
                AppHelper.putBooleanPref(hostActivity, "GoogleVisionOperational", true);
            }
        }

        // Same 60 dp upward shift as the zxing frame in onCreateView.
        visionCameraFrame.setTranslationY(-DensityUtil.dpToPx(hostActivity, 60));
        // Requests a screen-sized preview at 24 fps with continuous autofocus and the flash off;
        // toggleFlashlight changes the flash later.
        visionCamera = new VisionCameraSource.Builder(context, detector)
                .setFacing(VisionCameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(DensityUtil.getScreenWidth(), DensityUtil.getScreenHeight())
                .setRequestedFps(24.0f)
                .setFocusMode("continuous-picture")
                .setFlashMode("off")
                .build();


        startVisionCamera();
    }

    /**
     * Runs when the page becomes the shown tab. Vision builds its source after 750 ms if none
     * exists, zxing only initialises CameraManager, and a logged-in user's data is synced.
     */
    @Override
    public void markVisible() {
        super.markVisible();
        if (hostActivity instanceof MainActivity) {
            Analytics.logScreenView(hostActivity, "輸入發票頁面");
            if (visionMode) {
                mainHandler.postDelayed(() -> {
                    if (visionCamera == null) {
                        setupVisionOnResume();
                    }
                }, 750);
            } else {
                CameraManager.init(hostActivity);
            }
            if (UserSession.isLoggedIn(hostActivity)) {
                ((MainActivity) hostActivity).syncUserData(false, MainActivity.hasEventRight || MainActivity.hasEventLeft);
            }
        }
    }

    /**
     * scheduleStopCamera picks the engine to stop before visionMode changes, so the old engine
     * stops on mainHandler's next pass. Moving to Vision detaches the surface callback and tears
     * down the zxing loop and driver. Moving to zxing stops the Vision preview and prepares the
     * surface.
     */
    public void switchScanner(boolean vision) {
        scheduleStopCamera(0);

        visionMode = vision;
        setScannerVisible(visionMode);

        if (visionMode) {

            if (hostActivity == null) {
                hostActivity = getActivity();
            }

            SurfaceView scannerSurface = (SurfaceView) hostActivity.findViewById(R.id.scanner_view);
            if (scannerSurface != null) {
                scannerSurface.getHolder().removeCallback(this);
            } else {
                FirebaseCrashlytics.getInstance().log("switchScanner: surfaceView == null");
            }

            surfaceReady = false;
            if (zxingHandler != null) {
                zxingHandler.quitSynchronously();
                zxingHandler = null;
            }

            if (zxingThread != null) {
                zxingThread.interrupt();
                zxingThread = null;
            }
            if (CameraManager.getInstance() != null) {
                CameraManager.getInstance().closeDriver();
            }


        } else {
            if (cameraPreview != null) {
                cameraPreview.stop();
            }

            initSurfaceView();
        }

    }

    /**
     * Permission errors always show a message; other camera errors show one only while the page is
     * visible.
     */
    @Override
    public void onError(Exception e) {
        if (e instanceof SecurityException) {
            AppHelper.showLongMessageIfActive(hostActivity, "請開啟本App的相機權限");
        } else if (visible) {
            AppHelper.showLongMessageIfActive(hostActivity, "當前無法使用掃描功能，請確認是否允許本App的相機權限");
        }
    }

    /**
     * Starts the zxing camera at once if the surface already exists; otherwise registers this
     * fragment as the surface callback, so surfaceCreated starts it.
     */
    public final void initSurfaceView() {
        SurfaceView scannerSurface = (SurfaceView) rootView.findViewById(R.id.scanner_view);
        SurfaceHolder scannerHolder = null;

        if (scannerSurface != null) {
            scannerHolder = scannerSurface.getHolder();
        }

        if (scannerHolder != null) {
            if (surfaceReady) {
                startCameraForHolder(scannerHolder);
            } else {
                scannerHolder.addCallback(this);
            }
        } else {
            FirebaseCrashlytics.getInstance().log("initSurfaceView: surfaceHolder == null");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag stops a repeated creation callback from opening the driver twice while the
        // surface lives.
        if (!surfaceReady) {
            surfaceReady = true;
            startCameraForHolder(holder);
        }
    }

    public final void startCameraForHolder(SurfaceHolder holder) {
        try {
            holder.setSizeFromLayout();
            // CameraManager.getInstance() is null until init has run; the resulting
            // NullPointerException is a RuntimeException, so it lands in the catch below and the
            // method returns.
            CameraManager.getInstance().openDriver(holder);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }

        // The decode thread starts only while the page is visible, and a running one is quit
        // first. A failed driver open returns silently and leaves no new thread running.
        if (visible) {
            if (zxingHandler != null) zxingHandler.quitSynchronously();
            this.startZxingThread();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next initSurfaceView then waits for surfaceCreated instead of using the destroyed
        // surface.
        surfaceReady = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Reloads point and diamond from preferences into the header and refreshes the envelope badge.
     */
    public void refreshCounters() {
        int point = AppHelper.getIntPref(hostActivity, "point", 0);
        int diamond = AppHelper.getIntPref(hostActivity, "diamond", 0);
        updatePointDisplay(point, diamond);
        refreshBadges();
    }

    /**
     * Zeroes the displayed point and diamond without touching the stored values; the envelope
     * badge still shows the stored count.
     */
    public void resetPointDisplay() {
        updatePointDisplay(0, 0);
        refreshBadges();
    }

    /**
     * Fetches the application's current sound-pack manager again, so seller sounds use the latest
     * one.
     */
    public void refreshSoundPackManager() {
        soundPackManager = ((MyApplication) hostActivity.getApplicationContext()).getStorage();
    }

    private void clearLastSmsCode() {
        lastSmsCode = "";
    }

    private void stopVisionCamera() {
        scanning = false;
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    /**
     * Pauses the decode handler but leaves the thread and driver alive; restartZxingDecode or
     * startCameraForHolder resumes scanning.
     */
    private void stopZxingCamera() {
        scanning = false;
        if (zxingHandler != null) {
            zxingHandler.pause();
        }
    }

    /**
     * Asks the zxing handler to show the preview and decode again; with no loop it does nothing.
     */
    public final void restartZxingDecode() {
        if (zxingHandler != null) {
            zxingHandler.restartPreviewAndDecode();
        }
    }

    /**
     * Does nothing while the page is hidden, so a delayed restart does not start the camera behind
     * another tab.
     */
    private void restartVisionIfVisible() {
        if (visible) {
            startVisionCamera();
        }
    }

    /**
     * Skipped while the blur screen shows. getScannerHolder fills scannerSurface as a side effect,
     * and the null check relies on that.
     */
    private void restartZxingIfReady() {
        if (!((MainActivity) hostActivity).isBlurScreenVisible()) {
            SurfaceHolder holder = getScannerHolder();
            if (scannerSurface != null) {
                startCameraForHolder(holder);
            }
        }
    }

    /**
     * Schedules a restart of whichever engine is active when called.
     */
    public void scheduleCameraRestart(int delay) {
        if (visionMode) {
            mainHandler.postDelayed(() -> restartVisionIfVisible(), delay);
        } else {
            mainHandler.postDelayed(() -> restartZxingIfReady(), delay);
        }
    }

    /**
     * As in scheduleCameraRestart, the engine is chosen when this is called, not when the post
     * runs.
     */
    public void scheduleStopCamera(int delay) {
        if (visionMode) {
            mainHandler.postDelayed(() -> stopVisionCamera(), delay);
        } else {
            mainHandler.postDelayed(() -> stopZxingCamera(), delay);
        }
    }

    /**
     * Both engines follow one sequence. No flash mode means no flash; any mode other than "off" is
     * switched off. From "off" it sets "on" and then tries "torch". If torch is refused, the flash
     * goes back off and the no-flash message shows, so a device that accepts "on" but not "torch"
     * ends off.
     */
    public final void toggleFlashlight() {
        if (visionMode) {
            if (visionCamera == null) {
                return;
            }
            if (visionCamera.getFlashMode() == null) {
                AppHelper.showMessageIfActive(hostActivity, "您的裝置沒有閃光燈功能");
                return;
            }
            if (!visionCamera.getFlashMode().equals("off")) {
                visionCamera.setFlashMode("off");
                return;
            }
            visionCamera.setFlashMode("on");
            if (visionCamera.setFlashMode("torch")) {
                return;
            }
            visionCamera.setFlashMode("off");
        } else {
            if (CameraManager.getInstance() == null) {
                return;
            }
            if (CameraManager.getInstance().getFlashMode() == null) {
                AppHelper.showMessageIfActive(hostActivity, "您的裝置沒有閃光燈功能");
                return;
            }
            if (!CameraManager.getInstance().getFlashMode().equals("off")) {
                CameraManager.getInstance().setFlashMode("off");
                return;
            }
            CameraManager.getInstance().setFlashMode("on");
            if (CameraManager.getInstance().setFlashMode("torch")) {
                return;
            }
            CameraManager.getInstance().setFlashMode("off");
        }
        AppHelper.showMessageIfActive(hostActivity, "您的裝置沒有閃光燈功能");
    }

    private void onToolsClick(View v) {
        if (scanMode == 0) {
            toolsLayout.setVisibility(toolsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else {
            startActivity(new Intent(hostActivity, ManualInputActivity.class));
        }
    }

    private void openManualInput(View v) {
        startActivity(new Intent(hostActivity, ManualInputActivity.class));
    }

    /**
     * Uses the stored draw result for the item's period. An expired period (status -1) gives 11,
     * status 0 or no stored result gives 10, and otherwise PrizeChecker's match is parsed.
     * showPrizeToast treats 1 to 8 as a win and 0 as no prize.
     */
    public final int getPrizeCode(Item item) {
        String result = AppHelper.getStringPref(hostActivity, item.getPeriod(), "NO DATA");
        String prize = PrizeChecker.matchPrize(result, item.getInvoice());

        if (AppUtil.checkPeriodStatus(item.getPeriod()) == -1) {
            prize = "11";
        } else if (AppUtil.checkPeriodStatus(item.getPeriod()) == 0 || result.equals("NO DATA")) {
            prize = "10";
        }

        return Integer.parseInt(prize);
    }

    /**
     * Builds one hidden row per point event, stacked upward from 50 dp above the gift button. With
     * the gift at y 1500 px and 50 dp equal to 150 px, row 0 sits at 1350 and row 1 at 1200. Rows
     * are inserted at index i in scanContainer, and a click opens the event's deep link only while
     * the gift is open.
     */
    public final void populateGiftList() {
        final MainActivity mainHostActivity = (MainActivity) hostActivity;
        float giftImgLocation = giftImage.getY() - AppHelper.dpToPx(hostActivity, 50);
        for (int i = 0; i < pointEvents.size(); ++i) {
            final EventItem pEvent = pointEvents.get(i);

            // Inflated through the application context obtained from FacebookSdk, not through the
            // activity.
            LayoutInflater inflater = (LayoutInflater) FacebookSdk.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.item_gift_list, null);

            view.setVisibility(View.INVISIBLE);
            viewList.add(view);
            view.setOnClickListener(v -> {
                if (!giftOpened) {
                    return;
                }

                mainHostActivity.handleDeepLink(pEvent.url, pEvent.title, "advertise_dialog");
            });
            TextView textView = (TextView) view.findViewById(R.id.tv_name);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_icon);
            textView.setText(pEvent.title);
            if (!AppHelper.isActivityDestroyed(hostActivity)) {
                Glide.with(hostActivity.getApplicationContext()).load(pEvent.imgUrl).into(imageView);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) diamondLayout.getX(), (int) giftImgLocation - AppHelper.dpToPx(hostActivity, 50) * i, AppHelper.dpToPx(hostActivity, 22), 0);

            scanContainer.addView(view, i, params);
        }

        showGiftBadge();
    }

    public void setPointBadgeCount(int number) {
        if (pointBadge != null) {
            pointBadge.setBadgeNumber(number);
        }
    }

    /**
     * Creates the scratch card with soundEffectPlayer, which is why onCreateView calls this after
     * looking it up, and sets barcodeCallback before any Vision tracker exists. The title listener
     * is empty, so title clicks do nothing.
     */
    public final void bindClickListeners() {
        titleText.setOnClickListener(v -> {
        });

        pointClickListener = (v -> onPointLayoutClick(v));

        scratchCardDialog = new ScratchCardDialog(hostActivity, soundEffectPlayer);
        scratchCardDialog.setListener((point, map, infoMap) -> scheduleResultDisplay(point, map, infoMap));

        barcodeCallback = (barcode, color) -> onBarcodeDetected(barcode, color);
        pointLayout.setOnClickListener(pointClickListener);
        diamondLayout.setOnClickListener(pointClickListener);

        //開啟工具箱/手輸頁面
        manualInputLayout.setOnClickListener(v -> onToolsClick(v));

        //開啟禮物
        giftImage.setOnClickListener(v -> onGiftClick(v));

        scanNotifyImage.setOnClickListener(v -> openNewsPage(v));
        closeButton.setOnClickListener(v -> clearNewsUnread(v));
        blackOverlay.setOnClickListener(v -> onGiftCloseClick(v));
    }

    private void onBarcodeDetected(Barcode barcode, int color) {
        onDecodeResult(barcode, color);
    }

    /**
     * Both delays build on guagua_close_delay: with 2000, the camera restarts at 2500 ms and the
     * toast and rewards come at 3500 ms. handleScanResult sets that key before showing the card.
     */
    private void scheduleResultDisplay(int point, HashMap map, HashMap infoMap) {
        scheduleCameraRestart(Integer.parseInt((String) infoMap.get("guagua_close_delay")) + 500);

        mainHandler.postDelayed(() -> {
            completeScanResult(point, map, infoMap);
        }, Integer.parseInt((String) infoMap.get("guagua_close_delay")) + 1500);
    }

    /**
     * Uses currentItem, which handleScanResult set before the card opened.
     */
    private void completeScanResult(int point, HashMap map, HashMap infoMap) {
        showPrizeToast(currentItem, 1, point);
        applyScanRewards(map, infoMap);
    }

    /**
     * Does nothing outside MainActivity or before the views exist. A positive diamond count shows
     * the diamond and clears SHOULD_REMOVE_DIAMOND. A logged-in user at zero sees the thanks
     * dialog once, and the flag keeps later zero counts silent.
     */
    public final void updatePointDisplay(int point, int diamond) {
        if (!(hostActivity instanceof MainActivity)) return;

        if (pointText == null) return;

        pointText.setText(String.valueOf(point));

        if (diamond > 0) {
            //Add
            AppHelper.putBooleanPref(hostActivity, "SHOULD_REMOVE_DIAMOND", false);
            diamondText.setText(String.valueOf(diamond));
            diamondLayout.setVisibility(View.VISIBLE);
        } else if (UserSession.isLoggedIn(hostActivity) && diamond == 0 &&
                !AppHelper.shouldRemoveDiamond(hostActivity)) {
            //Remove
            DialogUtils.showThanksDialog(hostActivity);
            diamondLayout.setVisibility(View.INVISIBLE);
            AppHelper.putBooleanPref(hostActivity, "SHOULD_REMOVE_DIAMOND", true);
        } else {
            diamondLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The dialog's callback opens MissionActivity only when the user confirms; its result, with
     * request code 700, goes to the host activity.
     */
    private void onPointLayoutClick(View v) {
        DialogUtils.showDiamondPointDialog(hostActivity, this::openMissionPage);
    }

    //開啟集點任務頁
    private void openMissionPage(boolean optIn) {
        if (optIn) {
            Intent intent = new Intent(hostActivity, MissionActivity.class);
            hostActivity.startActivityForResult(intent, 700);
        }
    }

    /**
     * Reloads envelopeCount from the envolope preference and shows it on whichever badge exists.
     */
    public final void refreshBadges() {
        envelopeCount = AppHelper.getIntPref(hostActivity, "envolope", 0);
        if (badgeView != null) {
            badgeView.setBadgeNumber(envelopeCount);
        }

        if (leftBadgeView != null) {
            leftBadgeView.setBadgeNumber(envelopeCount);
        }
    }

    /**
     * The bonus is newCount times bonusMultiple percent, with integer division: 10 points at 150
     * give 15, and at 33 give 3.
     */
    private void animatePointBonus(int newPointCount, int newCount, int bonusMultiple) {
        animatePointCount(newPointCount, newCount * bonusMultiple / 100);
    }

    /**
     * Counts the label from oldPointCount to oldPointCount+newCount over 750 ms. 760 ms after the
     * start, the label is set to the stored point value, so it ends on the saved total even if the
     * animated target differed.
     */
    public void animatePointCount(int oldPointCount, int newCount) {
        final TextView finalTextView = pointText;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(oldPointCount, oldPointCount + newCount);
        valueAnimator.setDuration(750);

        valueAnimator.addUpdateListener(animator -> finalTextView.setText(animator.getAnimatedValue().toString()));
        valueAnimator.start();

        mainHandler.postDelayed(() -> refreshPointText(finalTextView), 760);
    }

    private void refreshPointText(TextView textView) {
        if (textView != null) {
            textView.setText(String.valueOf(AppHelper.getIntPref(hostActivity, "point", 0)));
        }
    }

    /**
     * The config key envelope_animation_position_end picks the badge target: "bottomleft" uses the
     * left event button, any other value the gift button. Only the matching badge field is
     * created, and refreshBadges fills in its number.
     */
    public final void showGiftBadge() {
        QBadgeView badge;
        if ("bottomleft".equals(PreferenceHelper.getStringPref(getContext(), "inv_config", "envelope_animation_position_end", ""))) {
            LinearLayout lefteventBack = (LinearLayout) rootView.findViewById(R.id.ll_left_event_back);
            lefteventBack.bringToFront();
            leftBadgeView = new QBadgeView(hostActivity);
            leftBadgeView.bindTarget(lefteventBack);
            badge = leftBadgeView;
        } else {
            LinearLayout giftBack = (LinearLayout) rootView.findViewById(R.id.ll_giftback);
            giftBack.bringToFront();
            badgeView = new QBadgeView(hostActivity);
            badgeView.bindTarget(giftBack);
            badge = badgeView;
        }
        badge.setBadgePadding(5.0F, true);

        refreshBadges();
    }

    /**
     * A timed slot whose window contains now takes priority and shows its image. Otherwise the
     * general image bounces above the gift only if the gift was last clicked more than six hours
     * (21,600,000 ms) ago, and is hidden otherwise. A blank URL leaves the image untouched.
     */
    public final void loadGiftImage(String giftImgUrl) {
        if (AppHelper.isBlankOrDefault(giftImgUrl)) return;

        if (giftTimeSlots.size() > 0) {
            Calendar now = Calendar.getInstance();
            for (int i = 0; i < giftTimeSlots.size(); ++i) {
                final GiftTimeSlot currSlot = giftTimeSlots.get(i);
                if (now.after(currSlot.startTime) && now.before(currSlot.endTime) && !AppHelper.isActivityDestroyed(hostActivity)) {
                    Glide.with(hostActivity.getApplicationContext()).load(currSlot.imageUrl).animate(buildGiftAnimation()).into(giftTopImage);
                    return;
                }
            }
        }

        long lastGiftClick = AppHelper.getLongPref(hostActivity, "giftClickLastTime", 0L);
        //閃,六小時
        if (System.currentTimeMillis() - lastGiftClick > 1000 * 60 * 60 * 6) {
            giftTopImage.setVisibility(View.VISIBLE);
            if (!AppHelper.isActivityDestroyed(hostActivity)) {
                Glide.with(hostActivity.getApplicationContext()).load(giftImgUrl).animate(buildGiftAnimation()).into(giftTopImage);
            }
        } else {
            giftTopImage.setVisibility(View.GONE);
        }
    }

    /**
     * Bobs the image down 15 dp and back, 500 ms each way, repeating until showGiftPanel clears
     * it.
     */
    public final Animation buildGiftAnimation() {
        Animation animationY = new TranslateAnimation(0, 0, 0, AppHelper.dpToPx(hostActivity, 15));
        animationY.setDuration(500);
        animationY.setRepeatCount(Animation.INFINITE);
        animationY.setRepeatMode(Animation.REVERSE);
        animationY.setInterpolator(new LinearInterpolator());
        return animationY;
    }

    //禮物點擊
    private void onGiftClick(View v) {
        // Each click, opening or closing, records the time, so the bouncing gift image stays
        // hidden for six hours on later loads.
        giftOpened = !giftOpened;

        AppHelper.putLongPref(hostActivity, "giftClickLastTime", System.currentTimeMillis());

        if (giftOpened) {
            if (badgeView != null) {
                badgeView.hide(false);
            }
            showGiftPanel();
        } else {
            hideGiftPanel();
        }
    }

    /**
     * Each row slides from the gift button's y to its own position over 300 ms, and fillAfter
     * keeps it there. The bouncing top image is removed while the menu is open.
     */
    public final void showGiftPanel() {
        float y = giftImage.getY();
        blackOverlay.setVisibility(View.VISIBLE);
        giftImage.setImageResource(R.drawable.gift_open);
        giftTopImage.clearAnimation();
        giftTopImage.setVisibility(View.GONE);
        for (final View giftView : viewList) {
            Animation animationY = new TranslateAnimation(0, 0, -(giftView.getY() - y), 0);
            animationY.setDuration(300);
            animationY.setFillAfter(true);
            giftView.startAnimation(animationY);
        }
    }

    /**
     * Rows slide back onto the gift button; as each finishes, its animation is cleared and the
     * closed gift icon is restored.
     */
    public final void hideGiftPanel() {
        float y = giftImage.getY();
        blackOverlay.setVisibility(View.GONE);
        for (final View giftView : viewList) {
            Animation animationY = new TranslateAnimation(0, 0, 0, -(giftView.getY() - y));
            animationY.setDuration(300);
            animationY.setFillAfter(true);
            animationY.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    giftView.clearAnimation();
                    giftImage.setImageResource(R.drawable.gift);
                }
            });
            giftView.startAnimation(animationY);
        }
    }

    /**
     * Request 6 resyncs a logged-in user's data. Request 0 with result 0 (RESULT_CANCELED) comes
     * back from the SMS screen launched in setupVisionDetector and clears lastSmsCode after 1 s,
     * so that code can be launched again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 6) {
            if (UserSession.isLoggedIn(hostActivity)) {
                ((MainActivity) hostActivity).syncUserData(false, MainActivity.hasEventRight || MainActivity.hasEventLeft);
            }
        } else if (requestCode == 1) {
            hostActivity.getContentResolver().notifyChange(photoUri, null);
            ContentResolver cr = hostActivity.getContentResolver();

            try {
                final Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, photoUri);
                new Thread(() -> {
                    final ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
                    bs.toByteArray();
                }).start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (requestCode == 0 && resultCode == 0) {
            mainHandler.postDelayed(() -> {
                clearLastSmsCode();
            }, 1000);
        }
    }

    /**
     * Passes isCamera false when the same code repeats within 2.5 s of lastScanTime.
     */
    private void handleDecodedCode(final String rawCode, long timeDiff) {
        if (rawCode.equals(lastRawCode) && timeDiff < 2500) {
            scanInvoice(rawCode, false, false);
        } else {
            scanInvoice(rawCode, true, false);
        }
    }

    /**
     * A Vision Barcode gives its displayValue and a zxing Result its text. Reads are dropped in
     * this order: while ignoreScans is set, when damaged (under 3 chars or "**" in the first
     * three), while the host's mask shows, within 750 ms of lastScanStartTime, and on a repeat
     * within 2.5 s of lastScanTime. Accepted reads reset badReadCount and reach scanInvoice on the
     * UI thread only while visible.
     */
    public void onDecodeResult(Object barcode, final int color) {
        String rawCode;
        if (barcode instanceof Barcode) {
            rawCode = ((Barcode) barcode).displayValue;
        } else {
            rawCode = ((Result) barcode).getText();
        }

        // Every read, even one dropped below, restarts the screen-on timeout.
        screenOnTimer.startTimeout();

        if (ignoreScans) {
            if (!visionMode) restartZxingDecode();
            return;
        }

        if (rawCode.length() < 3 || rawCode.substring(0, 3).contains("**")) {
            if (!visionMode) restartZxingDecode();
            badReadCount++;
            if (badReadCount >= 60 && !AppHelper.isTwoHalfSecDebounced()) {
                AppHelper.showToastIfActive(hostActivity, "發票受損，請手動輸入發票資料");
                badReadCount = 0;
            }
            return;
        }

        MainActivity mainHostActivity = (MainActivity) hostActivity;
        if (mainHostActivity.isMaskVisible()) {
            if (!visionMode) restartZxingDecode();
            return;
        }

        // After a save at t, a read at t+500 is dropped by the 750 ms check and one at t+800
        // passes. The same text stays blocked until lastScanTime plus 2500 ms.
        long timeDiff = System.currentTimeMillis() - lastScanTime;
        if (System.currentTimeMillis() - lastScanStartTime < 750) {
            if (!visionMode) restartZxingDecode();
            return;
        }

        if (rawCode.equals(lastRawCode) && timeDiff < 2500) {
            if (!visionMode) restartZxingDecode();
            return;
        }

        badReadCount = 0;
        if (this.visible) {
            this.hostActivity.runOnUiThread(() -> {
                handleDecodedCode(rawCode, timeDiff);
            });
        }
    }

    private void playScanFeedback(String prize) {
        soundEffectPlayer.playPrizeSound(prize);
    }

    /**
     * Plays the seller's sound when packs are loaded, the host is not blocking scans and sound
     * tracks are on; an error plays the failure tone. An item with 20 or more points and no prize
     * type returns early, so it skips the vibration too.
     */
    public final void checkSellerAndVibrate(Item item) {
        MainActivity mainHostActivity = (MainActivity) hostActivity;

        if (soundPackManager.isLoaded() && !mainHostActivity.isScanBlocked()) {
            try {
                if (Integer.parseInt(item.getPoint()) >= 20 && item.getType().isEmpty()) {
                    return;
                }
                if (soundTrackEnabled) {
                    soundPlayer.playSoundFile(item.getSellerName());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                notifyScanFailure();
            }
        }

        if (vibrateEnabled) {
            Vibrator v = (Vibrator) this.hostActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(200);
            }
        }
    }

    /**
     * Plays the sound used for prize code 9, then vibrates if enabled.
     */
    public final void notifyScanFailure() {
        MainActivity mainHostActivity = (MainActivity) hostActivity;
        if (soundEnabled && !mainHostActivity.isScanBlocked()) {
            soundEffectPlayer.playPrizeSound("9");
        }

        if (vibrateEnabled) {
            Vibrator v = (Vibrator) this.hostActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(200);
            }
        }
    }

    /**
     * Checks the item against its period's stored draw result, saves it and gives feedback. Status
     * -1 saves it as 11 with a notice. With no stored result, status 0 saves it as 9 and status 1
     * saves it as 10 with a notice; other statuses return unsaved. With a result, a rank above 0
     * vibrates and saves, and rank 0 saves with a notice.
     */
    public final void processItem(Item item) {
        String result = AppHelper.getStringPref(hostActivity, item.getPeriod(), "NO DATA");
        String prize;

        if (AppUtil.checkPeriodStatus(item.getPeriod()) == -1) {
            prize = "11";
            saveScannedItem(item, prize);
            handlePrizeNotice(item, prize);
            return;
        }

        if (result.equalsIgnoreCase("NO DATA")) {
            //尚未開獎
            if (AppUtil.checkPeriodStatus(item.getPeriod()) == 0) {
                prize = "9";
                saveScannedItem(item, prize);

                // With no seller name or no loaded packs, an item whose point is still "-1" while
                // online records the code and skips the notice, since handleScanResult sounds the
                // result after the point lookup. Offline, it falls through to the notice.
                if (item.getSellerName().isEmpty() || !soundPackManager.isLoaded()) {
                    if (item.getPoint().equals("-1") && AppHelper.isNetworkAvailable(hostActivity)) {
                        lastRawCode = item.getRaw();
                        lastScanTime = System.currentTimeMillis();
                        return;
                    }

                } else {

                    if (soundPackManager.hasSoundPack(item.getSellerName())) {
                        lastRawCode = item.getRaw();
                        lastScanTime = System.currentTimeMillis();
                        checkSellerAndVibrate(item);
                        return;
                    }

                }
            } else if (AppUtil.checkPeriodStatus(item.getPeriod()) == 1) {
                prize = "10";
                saveScannedItem(item, prize);
            } else {
                return;
            }

            handlePrizeNotice(item, prize);
            return;
        }

        prize = PrizeChecker.matchPrize(result, item.getInvoice());
        // A winning rank needs 750 ms since lastScanTime and no blur screen. It then moves
        // lastScanTime 2 s ahead, so the same code is ignored for about 4.5 s.
        if (PrizeChecker.rankOf(prize) > 0 && System.currentTimeMillis() - lastScanTime > 750) {
            MainActivity mainHostActivity = (MainActivity) hostActivity;
            if (mainHostActivity.isBlurScreenVisible()) {
                return;
            }

            if (vibrateEnabled) {
                Vibrator v = (Vibrator) hostActivity.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    v.vibrate(200);
                }
            }

            item.setType(prize);
            lastScanTime = System.currentTimeMillis() + 2000;
            lastRawCode = item.getRaw();

            try {
                if (((MyApplication) hostActivity.getApplication()).getClient().insertIfAbsent(item)) {
                    Analytics.logEvent(hostActivity, "掃描成功寫入資料庫");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().log(ex.toString());
            }

        } else if (PrizeChecker.rankOf(prize) == 0) {
            // For rank 0 the notice is skipped for a repeat within 2.5 s, but the item is saved
            // either way.
            if (!item.getRaw().equals(lastRawCode) || System.currentTimeMillis() - lastScanTime > 2500) {
                scanLocked = true;
                handlePrizeNotice(item, prize);
            }
            saveScannedItem(item, prize);
        }
    }

    /**
     * Plays at most one notice per code within 2.5 s and restarts that window. Prize codes 1 to 6
     * get a fanfare, followed 2 s later by the prize's own sound; others play their sound
     * directly. Vibration does not depend on sound being on.
     */
    public final void handlePrizeNotice(Item item, String prize) {
        if (!item.getRaw().equals(lastRawCode) || System.currentTimeMillis() - lastScanTime > 2500) {
            lastRawCode = item.getRaw();
            lastScanTime = System.currentTimeMillis();

            MainActivity mainHostActivity = (MainActivity) hostActivity;

            if (soundEnabled && !mainHostActivity.isScanBlocked()) {
                switch (Integer.parseInt(prize)) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        soundEffectPlayer.playPrizeFanfare();


                        mainHandler.postDelayed(() -> playScanFeedback(prize), 2000);

                        break;
                    }
                    default: {
                        soundEffectPlayer.playPrizeSound(prize);
                        break;
                    }
                }
            }

            if (vibrateEnabled) {
                Vibrator v = (Vibrator) hostActivity.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    v.vibrate(200);
                }
            }
        }
    }

    /**
     * Applies a finished scan to the stored totals: bonus sound, envelopes with their animation,
     * animated new points, and ticket goal counting. It then writes point and envolope back,
     * refreshes every fragment and reopens scanning.
     */
    public final void applyScanRewards(HashMap<String, String> map, HashMap<String, String> infoMap) {
        final MainActivity mainHostActivity = (MainActivity) hostActivity;

        int envelope = Integer.parseInt(map.get("envelope"));
        int point = AppHelper.getIntPref(hostActivity, "point", 0);
        int ticket = AppHelper.getIntPref(hostActivity, "ticket", 0);
        int add_point = AppHelper.getIntPref(hostActivity, "point_valid", 10);
        int ticketRequiredPoint = AppHelper.getIntPref(hostActivity, "point_to_ticket", 100);
        int newPoints = Integer.parseInt(map.get("point"));
        boolean exist;
        int bonus_multiple = Integer.parseInt(map.get("bouns_multiple"));
        String bonus_name = map.get("bouns_name");
        String specialBonus_name = infoMap.get("holiday_first_term");

        exist = Boolean.parseBoolean(map.get("is_exist"));

        int draw = Integer.parseInt(map.get("is_today")) == 1 ? 1 : 0;

        int updatedPoint = point + newPoints;

        // The bonus sound plays only on non-draw days, when a bonus name or holiday term is set
        // and the multiple is positive.
        if (draw == 0 && (!AppHelper.isBlankOrDefault(bonus_name) || !specialBonus_name.isEmpty()) && bonus_multiple > 0) {
            if (soundEnabled && !mainHostActivity.isScanBlocked()) {
                soundEffectPlayer.playBonusSound(bonus_multiple);
            }
        }

        // Envelopes also reload the host's event points and play the envelope animation if the
        // config has already built it.
        if (envelope > 0) {
            mainHostActivity.loadEventPoints();
            envelopeCount = envelopeCount + envelope;
            playAnimationOnEnvelope(envelopeAnimation);
        }

        if ((newPoints > 0) && !exist) {
            // Offset the original point to make it easier to count animation points
            if (bonus_multiple != 0 && draw == 0) {
                // With a bonus on a non-draw day, the base add_point (point_valid, default 10) is
                // counted first. The bonus share follows after 750 ms, or 2500 ms for a 500
                // multiple, and the label finally resets to the stored total.
                final int originalVal = updatedPoint - newPoints;
                animatePointCount(originalVal, add_point);
                final int finalVal = originalVal + add_point;

                mainHandler.postDelayed(() -> animatePointBonus(finalVal, add_point, bonus_multiple), bonus_multiple == 500 ? 2500 : 750);
            } else {
                int fromPoint = updatedPoint - newPoints;
                animatePointCount(fromPoint, newPoints);
            }
        }

        // A goal is reached when the remainder before this scan plus the new points reaches the
        // goal. With 95 points, a goal of 100 and 10 new points, 95 + 10 = 105 qualifies, while 40
        // + 10 = 50 does not. A scan that passes the goal twice still counts once.
        if (((updatedPoint - newPoints) % ticketRequiredPoint) + newPoints >= ticketRequiredPoint) {
            // Gained a ticket
            if (MainActivity.autoRedeemTicket) {
                AppHelper.putIntPref(hostActivity, "ticket", ticket + 1);
            }

            if (UserSession.isLoggedIn(hostActivity)) {
                int finishTimes = AppHelper.getIntPref(hostActivity, "count_reach_goal", 0);
                AppHelper.putIntPref(hostActivity, "count_reach_goal", finishTimes + 1);
            }

        } else if (newPoints > 0) {
            // First point scan
            if (pointScanCount == 0) firstScanPoint = newPoints;
        }

        // pointScanCount counts point-earning scans handled by this fragment; firstScanPoint is
        // captured only while it is still 0 and no goal was reached.
        if (newPoints > 0) ++pointScanCount;

        AppHelper.putIntPref(hostActivity, "point", updatedPoint);
        AppHelper.putIntPref(hostActivity, "envolope", envelopeCount);

        mainHostActivity.refreshAllFragments();
        // Moving lastScanTime back 1 s shortens the same-code block to about 1.5 s, and clearing
        // ignoreScans lets reads through again after a scratch card.
        lastScanTime = System.currentTimeMillis() - 1000;
        ignoreScans = false;
    }

    public final void playAnimationOnEnvelope(AnimationSet animation) {
        if (animation != null) {
            envelopeImage.startAnimation(animation);
        }
    }

    /**
     * Saves the item with its prize code if it is absent. It also sets lastScanStartTime, blocking
     * reads for 750 ms, and schedules closeScanRunnable 2 s later to resume zxing decoding.
     */
    public final void saveScannedItem(Item item, String prize) {
        lastScanStartTime = System.currentTimeMillis();

        mainHandler.postDelayed(() -> {
            runDelayedClose();
        }, 2000);
        item.setType(prize);
        try {
            if (((MyApplication) hostActivity.getApplication()).getClient().insertIfAbsent(item)) {
                Analytics.logEvent(hostActivity, "掃描成功寫入資料庫");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().log(ex.toString());
        }
    }

    /**
     * Codes 1 to 8 from getPrizeCode open the prize dialog. Any other code shows a short card with
     * the invoice number, "+point" and a status: no prize for 0, expired for 11, not yet drawn
     * otherwise. The card goes straight into the WindowManager, is neither touchable nor
     * focusable, sits 160 dp above centre and is removed after 1 s.
     */
    public final void showPrizeToast(Item item, int displayType, int point) {
        Activity activity = hostActivity;
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        String invoice = item.getInvoice();
        int prizeCode = getPrizeCode(item);
        // A winning prize gets the full dialog instead of the toast
        if (prizeCode > 0 && prizeCode < 9) {
            try {
                getActivity().runOnUiThread(() -> showPrizeDialog(item));
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().log(ex.toString());
            }
            return;
        }
        WindowManager windowManager = (WindowManager) hostActivity.getSystemService(Context.WINDOW_SERVICE);
        View toastView = LayoutInflater.from(hostActivity).inflate(R.layout.toast_capture, null);
        TextView invoiceText = (TextView) toastView.findViewById(R.id.tv_num);
        TextView noPrizeText = (TextView) toastView.findViewById(R.id.tv_noPrize);
        FrameLayout prizeCard = (CardView) toastView.findViewById(R.id.cv_prize);
        View background = toastView.findViewById(R.id.background);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(hostActivity, ThemeManager.themePrimaryRes));
        drawable.setCornerRadius(15.0F);
        background.setBackgroundDrawable(drawable);
        invoiceText.setText(invoice);
        TextView pointView = (TextView) toastView.findViewById(R.id.tv_point);
        ImageView rightIcon = (ImageView) toastView.findViewById(R.id.iv_right);
        pointView.setText("+" + point);
        rightIcon.setVisibility(View.VISIBLE);
        String status;
        if (prizeCode == 0) {
            noPrizeText.setVisibility(View.VISIBLE);
            prizeCard.setVisibility(View.GONE);
            status = "未中獎";
        } else {
            noPrizeText.setVisibility(View.VISIBLE);
            prizeCard.setVisibility(View.GONE);
            status = prizeCode == 11 ? "已過期" : "未開獎";
        }
        noPrizeText.setText(status);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.CENTER;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.format = PixelFormat.TRANSLUCENT;
        params.y = AppHelper.dpToPx(hostActivity, -160);
        params.windowAnimations = R.style.toast_style;
        hostActivity.runOnUiThread(() -> {
            try {
                windowManager.addView(toastView, params);
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().log(ex.toString());
            }
            new Handler().postDelayed(() -> {
                try {
                    windowManager.removeView(toastView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().log(ex.toString());
                }
            }, 1000L);
        });
    }

    /**
     * While a prize dialog is showing, further calls return. The host is told a dialog is up, and
     * the dialog cannot be cancelled, so only its close view, handled by dismissPrizeDialog, ends
     * it.
     */
    public final void showPrizeDialog(Item item) {
        Dialog dialog = prizeDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        Activity activity = hostActivity;
        ((MainActivity) activity).setPrizeDialogShowing(true);
        prizeDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        prizeDialog.setContentView(R.layout.dialog_scan_prize);
        prizeDialog.getWindow().getAttributes().windowAnimations = R.style.AnimationScaleInFadeOut;
        prizeDialog.setCancelable(false);
        prizeDialog.setCanceledOnTouchOutside(false);
        ImageView prizeImage = (ImageView) prizeDialog.findViewById(R.id.iv_prize);
        TextView invoiceText = (TextView) prizeDialog.findViewById(R.id.tv_invoice);
        TextView descriptionFirst = (TextView) prizeDialog.findViewById(R.id.tv_description_first);
        TextView descriptionSecond = (TextView) prizeDialog.findViewById(R.id.tv_description_second);
        TextView descriptionThird = (TextView) prizeDialog.findViewById(R.id.tv_description_third);
        // From here closeButton refers to the dialog's close view; the announcement close view
        // keeps the listener set in bindClickListeners.
        closeButton = (ImageView) prizeDialog.findViewById(R.id.tv_close);
        prizeImage.setImageResource(PrizeResources.getAutocheckImageRes(String.valueOf(getPrizeCode(item))));
        invoiceText.setText("發票：" + item.getInvoice());
        descriptionFirst.setText(item.getType());
        descriptionSecond.setVisibility(View.INVISIBLE);
        descriptionThird.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(v -> dismissPrizeDialog(activity, v));
        prizeDialog.show();
    }

    /**
     * Clears the host's dialog flag that showPrizeDialog set.
     */
    private void dismissPrizeDialog(Activity activity, View v) {
        prizeDialog.dismiss();
        ((MainActivity) activity).onPrizeDialogDismissed();
    }

    /**
     * Does nothing before the views exist; a click opens the feed link through
     * openAnnouncementLink.
     */
    public void showAnnouncement(RssItem feed) {
        if (announcementText != null) {
            announcementLayout.setVisibility(View.VISIBLE);
            announcementText.setText(feed.title);
            announcementLayout.setOnClickListener(v -> openAnnouncementLink(feed, v));
        }
    }

    private void openAnnouncementLink(RssItem feed, View v) {
        // Only links containing ':' are opened, so text without a scheme is ignored.
        if (feed.link != null && (feed.link.contains(":"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.link));
            startActivity(intent);
            Analytics.logEvent(hostActivity, "點擊公告-" + feed.title);
        }
    }

    /**
     * Shows the left event button only when the inv_config preferences hold both an icon and a
     * URL. Touch swaps in the pressed image on press and the normal one on any other action, and a
     * click opens the URL as a deep link.
     */
    public void loadLeftEventIcon() {
        try {
            Context context = getContext();
            if (context == null) {
                return;
            }
            String url = PreferenceHelper.getStringPref(context, "inv_config", "event_left_url", "");
            String title = PreferenceHelper.getStringPref(context, "inv_config", "event_left_title", "");
            String icon = PreferenceHelper.getStringPref(context, "inv_config", "event_left_icon", "");
            String iconPressed = PreferenceHelper.getStringPref(context, "inv_config", "event_left_icon_pressed", "");
            if (icon != null && !icon.equals("") && url != null && !url.equals("")) {
                leftEventIcon.setVisibility(View.VISIBLE);
                Glide.with(context).load(icon).asBitmap().into(leftEventIcon);
                leftEventIcon.setOnTouchListener((view, event) -> onLeftEventIconTouch(context, iconPressed, icon, view, event));
                leftEventIcon.setOnClickListener(view -> openLeftEvent(context, title, url, view));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().log(ex.toString());
        }
    }

    private boolean onLeftEventIconTouch(Context context, String pressedIconUrl, String iconUrl, View view, MotionEvent event) {
        try {
            BitmapRequestBuilder<String, Bitmap> request;
            ImageView target;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                request = Glide.with(context).load(pressedIconUrl).asBitmap();
                target = leftEventIcon;
            } else {
                request = Glide.with(context).load(iconUrl).asBitmap();
                target = leftEventIcon;
            }
            request.into(target);
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().log(ex.toString());
        }
        // Returning false lets the click listener still receive the tap.
        return false;
    }

    private void openLeftEvent(Context context, String title, String url, View view) {
        try {
            Analytics.logEvent(context, "開啟" + title);
            ((MainActivity) getActivity()).handleDeepLink(url, title, "capture_left_icon");
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().log(ex.toString());
        }
    }

    /**
     * Colours the toolbar with the current theme and, on Lollipop and later, gives the notify icon
     * a borderless ripple.
     */
    @Override
    public void initViews() {
        toolbarLayout.setBackgroundColor(ContextCompat.getColor(hostActivity, ThemeManager.themePrimaryRes));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue outValue = new TypedValue();
            hostActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            scanNotifyImage.setBackgroundResource(outValue.resourceId);
        }
    }

    /**
     * Builds a two-stage envelope animation and stores only stage one in envelopeAnimation;
     * applyScanRewards plays it when a scan earns envelopes. Stage one (300 ms) fades and scales
     * the envelope in and opens the gift. 300 ms after it ends, stage two (500 ms) shrinks the
     * envelope to 30%, fades it and moves it onto the target picked by showGiftBadge's config key.
     * Offsets use view positions at build time.
     */
    public final void playEnvelopeFlyAnimation() {
        Animation envelopeFly;
        if ("bottomleft".equals(PreferenceHelper.getStringPref(getContext(), "inv_config", "envelope_animation_position_end", ""))) {
            envelopeFly = new TranslateAnimation(0f, leftEventIcon.getX() - envelopeImage.getX(),
                    .0f, leftEventIcon.getY() - envelopeImage.getY());
        } else {
            envelopeFly = new TranslateAnimation(.0f, giftImage.getX() - envelopeImage.getX(),
                    .0f, giftImage.getY() - envelopeImage.getY());
        }
        envelopeFly.setDuration(500);
        envelopeFly.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            private void resetBadgeSize() {
                if (badgeView != null) {
                    badgeView.setBadgeTextSize(14.0F, true);
                    badgeView.setBadgePadding(5.0F, true);
                }

                if (leftBadgeView != null) {
                    leftBadgeView.setBadgeTextSize(14.0F, true);
                    leftBadgeView.setBadgePadding(5.0F, true);
                }
            }

            // At the end the envelope hides, the gift closes, and the badge shows the new
            // envelopeCount with wider padding for 100 ms before returning to normal.
            @Override
            public void onAnimationEnd(Animation animation) {
                envelopeImage.setVisibility(View.INVISIBLE);
                giftImage.setImageResource(R.drawable.gift);

                if (badgeView != null) {
                    badgeView.setBadgeTextSize(14.0F, true);
                    badgeView.setBadgePadding(10.0F, true);
                    badgeView.setBadgeNumber(envelopeCount);
                }

                if (leftBadgeView != null) {
                    leftBadgeView.setBadgeTextSize(14.0F, true);
                    leftBadgeView.setBadgePadding(10.0F, true);
                    leftBadgeView.setBadgeNumber(envelopeCount);
                }

                new Handler().postDelayed(() -> {
                    resetBadgeSize();

                }, 100);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation transparent = new AlphaAnimation(1, 0);
        transparent.setDuration(500);

        ScaleAnimation scale = new ScaleAnimation(1, 0.3f, 1, 0.3f, Animation.RELATIVE_TO_SELF,
                .5f, Animation.RELATIVE_TO_SELF, .5f);
        scale.setDuration(500);

        // false lets each part keep its own interpolator; the appear set below passes true to
        // share one.
        final AnimationSet flySet = new AnimationSet(false);
        flySet.addAnimation(scale);
        flySet.addAnimation(envelopeFly);
        flySet.addAnimation(transparent);

        Animation appear = new AlphaAnimation(0.1f, 1);
        appear.setDuration(300);
        appear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                envelopeImage.setVisibility(View.VISIBLE);
                giftImage.setImageResource(R.drawable.gift_open);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(() -> playAnimationOnEnvelope(flySet), 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation appearScale = new ScaleAnimation(0f, 1, 0f, 1, Animation.RELATIVE_TO_SELF,
                .5f, Animation.RELATIVE_TO_SELF, .5f);
        appearScale.setDuration(300);

        envelopeAnimation = new AnimationSet(true);
        envelopeAnimation.addAnimation(appear);
        envelopeAnimation.addAnimation(appearScale);
    }

    public void clearViewfinderResultAsync() {
        this.hostActivity.runOnUiThread(() -> clearViewfinderResult());
    }

    /**
     * Requests the event list with a signature made by AES-encrypting the stored access token; the
     * reply goes to parseEventConfig. Does nothing once the fragment has no context.
     */
    public final void loadEventConfig() {
        Context context = getContext();
        if (context == null) return;

        String publicKey = "YOUR_SIGNING_KEY";
        String userToken = AppHelper.getStringPref(context, "keyCWC_access_token", "");
        String sign = StringCipher.encryptAes(publicKey, userToken);
        InvoiceApi.getEventList(sign, (success, jsonResponse) -> parseEventConfig(success, jsonResponse));
    }

    private void openNewsPage(View v) {
        announcementLayout.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(hostActivity, NewsActivity.class);
        hostActivity.startActivity(intent);
        setPointBadgeCount(0);
    }

    /**
     * Marks the news read by copying current_news_content into news_content and zeroing the unread
     * count and badge.
     */
    private void clearNewsUnread(View v) {
        announcementLayout.setVisibility(View.INVISIBLE);
        String newsContent = AppHelper.getStringPref(hostActivity, "current_news_content", "[]");
        AppHelper.putStringPref(hostActivity, "news_content", newsContent);
        AppHelper.putIntPref(hostActivity, "unread_number", 0);
        setPointBadgeCount(0);
    }

    private void onGiftCloseClick(View v) {
        giftOpened = false;
        hideGiftPanel();
    }

    /**
     * Runs closeScanRunnable directly on mainHandler's thread, 2 s after the save that posted it.
     */
    private void runDelayedClose() {
        closeScanRunnable.run();
    }
}
