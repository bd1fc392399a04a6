/*
 * UI tests of MainActivity's scan tab and manual entry, built on AppTestBase's app, server and
 * looper helpers. A scan is simulated: qrFrame renders a payload as a QR code into an NV21 preview
 * frame, and scan feeds it through ShadowCamera's preview callback until a visible effect appears.
 * That effect may be a capture-toast window, a dialog or a database row. Two shadows steer the
 * camera path. ShadowFlashCamera sets which flash modes the camera reports. ShadowVisionDetector
 * sets whether the Vision detector is operational and what it decodes. Both are static, so @Before
 * resets them with CameraManager.instance. Results are read back from rows, prefs, sounds, toasts
 * and started intents.
 */
package money.com.cwinvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import analysis.ui.CaptureFragment;
import app.camera.CameraManager;
import app.feature.SellerCategoryCache;
import app.invoice2.InvoiceRecord;
import app.prefs.AppHelper;
import app.prefs.AppUtil;
import app.prefs.StringCipher;
import app.scanner.vision.VisionCameraSource;
import money.com.cwinvoice.activity.ExchangeActivity;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.ManualInputActivity;
import money.com.cwinvoice.activity.MissionActivity;
import money.com.cwinvoice.activity.NewsActivity;
import money.com.cwinvoice.activity.PrizeListActivity;
import money.com.cwinvoice.activity.SpecialEventActivity;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.lib.barcodereader.camera.CameraSourcePreview;
import server.StandInServer;

/** Jobs 12-25: the scan tab and manual entry, each started from MainActivity's scan tab. */
@Config(shadows = {ScanTest.ShadowFlashCamera.class, ScanTest.ShadowVisionDetector.class})
public class ScanTest extends AppTestBase {

    // Scanned payloads are dated today so they fall in the current period.
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @Before
    public void cameraAndPermission() {
        // A back camera at 90° lets CameraManager find and open a camera. The granted CAMERA
        // permission means no prompt interrupts startup.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A new process: the camera manager keeps the first activity it was given.
        CameraManager.instance = null;
        // These shadow settings are static and outlive a test. Each test starts with no flash and
        // with Vision not operational, which puts it on the ZXing path unless it changes them.
        ShadowFlashCamera.flashModes = null;
        ShadowVisionDetector.operational = false;
        ShadowVisionDetector.shown = null;
    }

    /** A left e-invoice QR payload of the given yyyyMMdd date. */
    private static String payload(String invNum, String date, String random, int total, String sellerBan) {
        // Example: ("AB11111111", "20240315", "1234", 300, "12345678") gives AB11111111 1130315
        // 1234 0000012C0000012C 00000000 12345678 and 24 asterisks, then
        // ":**********:1:1:1:鮮奶:1:300". 300 is hex 12C, written twice. qrPayloadParsing shows the
        // third flag after the asterisks choosing UTF-8 (1) or Big5 (0).
        return invNum + (Integer.parseInt(date.substring(0, 4)) - 1911) + date.substring(4) + random
                + String.format("%08X%08X", total, total) + "00000000" + sellerBan + "************************"
                + ":**********:1:1:1:鮮奶:1:" + total;
    }

    private void login(String token) {
        // Marks the app as logged in and stores the encrypted token. account(token) is called so
        // the server has an account for that token.
        AppHelper.putBooleanPref(app, "LoginState", true);
        AppHelper.putStringPref(app, "keyCWC_access_token", StringCipher.encryptAes("", token));
        server.account(token);
    }

    private MainActivity startOnZxing() {
        // The engine choice is read at startup, so it must be set before startMain.
        AppHelper.putStringPref(app, "Scanner", "Zxing");
        MainActivity main = startMain();
        // onResume opens the camera 100 ms later.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return main;
    }

    /** A preview frame (NV21, landscape as the camera gives it) carrying text as a QR code. */
    private static byte[] qrFrame(String text) throws Exception {
        CameraManager cm = CameraManager.getInstance();
        // The frame must match the camera's own resolution and the on-screen preview rectangle.
        // Otherwise the decoder's crop misses the code.
        Point res = cm.configManager.getCameraResolution();
        int w = res.x, h = res.y;
        Rect r = cm.getPreviewRect();
        // The QR side is the shorter side of the preview rectangle, so the code fits inside it.
        int side = Math.min(r.width(), r.height());
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 has w*h luma bytes followed by w*h/2 interleaved chroma bytes. For 1920x1080 that
        // is 2073600 + 1036800.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        // Luma 0xFF is white and chroma 0x80 carries no colour, so the frame starts as a blank
        // white page.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 0x80);
        // The decoder turns the frame 90 degrees: portrait (col, row) is frame (row, h - 1 - col).
        for (int i = 0; i < side; i++) {
            for (int j = 0; j < side; j++) {
                if (m.get(i, j)) {
                    // Module (i, j) sits at portrait column r.left+i and row r.top+j. It lands at
                    // frame x = r.top+j and y = h-1-(r.left+i), so index x + y*w is set to black.
                    nv21[(r.top + j) + (h - 1 - (r.left + i)) * w] = 0;
                }
            }
        }
        return nv21;
    }

    /** The capture toast (a window of its own) showing invNum, or null. */
    private static View captureToast(MainActivity main, String invNum) {
        // The toast is not in the activity's view tree. Every view added to the window manager is
        // searched, and a match is found by the number in tv_num.
        WindowManager wm = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            TextView num = v.findViewById(R.id.tv_num);
            if (num != null && invNum.equals(num.getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Item row(String invNum, String period) {
        return app.getClient().findByInvoice(invNum, period);
    }

    /** Preview frames carrying text until done holds. */
    private static void scan(String text, BooleanSupplier done) throws Exception {
        byte[] frame = null;
        String frameSetup = null;
        // Up to 1200 rounds of a 25 ms sleep plus idle, so a scan gets around half a minute before
        // the assert fails.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            // Read on every round, because the camera can be closed and reopened while frames are
            // fed.
            CameraManager cm = CameraManager.getInstance();
            if (cm.camera != null) {
                // A camera opened or set up anew (the switch to ZXing) gets a frame of its own.
                String setup = cm.camera + " " + cm.configManager.getCameraResolution() + " " + cm.getPreviewRect();
                if (!setup.equals(frameSetup)) {
                    frame = qrFrame(text);
                    frameSetup = setup;
                }
                // Delivers the frame as if the camera had produced it. Before the camera opens,
                // rounds only idle.
                shadowOf(cm.camera).invokePreviewCallback(frame);
            }
            Thread.sleep(25);
            idle();
        }
        assertTrue("scan of " + text, done.getAsBoolean());
    }

    /** A showing dialog whose content holds a view of the given id. */
    private static Dialog dialogWith(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Shown dialogs include ones dismissed earlier. Only a showing one whose content has
            // the view counts.
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    private static String periodDate(String period, int day) {
        // Example: "11304" gives month 4 and year 113+1911 = 2024, so day 15 returns "20240315". A
        // period is named by its even month, and the date falls in the odd month before it.
        int mm = Integer.parseInt(period.substring(period.length() - 2));
        int y = Integer.parseInt(period.substring(0, period.length() - 2)) + 1911;
        return y + String.format("%02d%02d", mm - 1, day);
    }

    private static void tap(View v) {
        // Asserts first, so a missing view fails here and not as a null pointer. The idle after
        // the click lets posted work run.
        assertNotNull(v);
        v.performClick();
        idle();
    }

    private Intent nextStarted(Activity activity) {
        // Each call takes the next intent off the queue, so successive calls return successive
        // started activities.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void job12_scanSavesInvoiceWithPrizeStateToastAndSound() throws Exception {
        login("tok12");
        // The account's last draw day becomes today's date in the server's zone, as yyyy/MM/dd.
        server.account("tok12").lastDrawDay = LocalDate.now(StandInServer.ZONE).toString().replace('-', '/');
        AppHelper.putStringPref(app, "Scanner", "Zxing");
        MainActivity main = startMain();
        // The restart that onResume schedules starts a decode thread; when the surface then comes
        // up, its decode thread takes over from the restart's, which ends.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Waits for the restart's decode handler so that its thread can be followed.
        idleUntil(() -> main.captureFragment.zxingHandler != null);
        Thread first = main.captureFragment.zxingHandler.getLooper().getThread();
        SurfaceView surface = main.findViewById(R.id.scanner_view);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        idleUntil(() -> !first.isAlive());
        assertFalse(first.isAlive());
        String text = payload("AB11111111", today, "1234", 100, "12345678");
        // The period is parsed the same way the app parses it, so the row lookup uses the app's
        // own key.
        String period = new InvoiceRecord(text).period;
        scan(text, () -> captureToast(main, "AB11111111") != null);
        Item item = row("AB11111111", period);
        assertEquals("100", item.getMoney());
        assertEquals("12345678", item.getSellerBan());
        // Type 9 and the 10 base points: seller 12345678 has no bonus in this test.
        assertEquals("9", item.getType());
        assertEquals("10", item.getPoint());
        View toast = captureToast(main, "AB11111111");
        assertEquals("未開獎", text(toast, R.id.tv_noPrize));
        assertEquals("+10", text(toast, R.id.tv_point));
        ShadowSoundPool pool = Shadow.extract(main.getSoundPlayer().soundPool);
        assertTrue(pool.wasResourcePlayed(R.raw.fm_prize_yet));
        // The capture vibrates for 200 ms.
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void job12_winningInvoiceShowsPrizeDialogAtScanTime() throws Exception {
        String prev = AppUtil.getPreviousPeriodKey(AppUtil.getCurrentPeriod());
        // Uses the previous period if it is claimable (status 1), else the one before it.
        String drawn = AppUtil.checkPeriodStatus(prev) == 1 ? prev : AppUtil.getPreviousPeriodKey(prev);
        // Prize numbers are stored in a pref keyed by the period. AB11111111 matches its 11111111.
        AppHelper.putStringPref(app, drawn, "12345678 87654321 11111111 456");
        // typed in by hand before the draw: no points
        Item typed = new Item();
        typed.setInvoice("AB11111111");
        typed.setPeriod(drawn);
        typed.setDate(periodDate(drawn, 15));
        typed.setRandom_num("****");
        typed.setMoney("100");
        typed.setPoint("0");
        app.getClient().insertIfAbsent(typed);
        MainActivity main = startOnZxing();
        // The scanned QR carries a date inside the drawn period, so the app compares the invoice
        // with those numbers.
        scan(payload("AB11111111", periodDate(drawn, 15), "1234", 100, "12345678"), () -> dialogWith(R.id.tv_invoice) != null);
        Dialog prize = dialogWith(R.id.tv_invoice);
        assertEquals("發票：AB11111111", text(prize.getWindow().getDecorView(), R.id.tv_invoice));
        // A mask shows while the prize dialog is up, and closing the dialog removes it.
        assertTrue(main.isMaskVisible());
        View shown = prize.getWindow().getDecorView();
        finger(shown, shownText(shown, "關閉"));
        assertFalse(main.isMaskVisible());
    }

    @Test
    public void job13_pointsScratchCardAndRescan() throws Exception {
        login("tok13");
        server.addMission("G4E3", "daily_achieves_scan", "每日掃描發票", 5, false, 1, "day");
        // Seller 23456789 has category 7 and a 100% bonus named 全聯加碼. The scan's points double
        // from 10 to 20.
        StandInServer.Seller px = server.addSeller("23456789", "全聯實業股份有限公司", 7);
        px.bonusName = "全聯加碼";
        px.bonusPercent = 100;
        MainActivity main = startOnZxing();
        String text = payload("AB13131313", today, "1234", 100, "23456789");
        String period = new InvoiceRecord(text).period;
        scan(text, () -> dialogWith(R.id.fl_card) != null);
        Dialog card = dialogWith(R.id.fl_card);
        assertEquals("20", row("AB13131313", period).getPoint());
        assertEquals("全聯加碼", text(card.getWindow().getDecorView(), R.id.tv_bonus_first));
        // scratch the cover off
        ViewGroup cardFrame = card.findViewById(R.id.fl_card);
        // The last child is drawn on top of the card, so it is the scratch cover.
        View cover = cardFrame.getChildAt(cardFrame.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up at (20, 20) in one gesture, all with the same timestamp.
            cover.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 20, 20, 0));
        }
        // Advances 3.6 s of the main clock so the reveal sounds play and the card closes by
        // itself.
        ShadowLooper.idleMainLooper(3600, TimeUnit.MILLISECONDS);
        assertFalse(card.isShowing());
        ShadowSoundPool pool = Shadow.extract(main.getSoundPlayer().soundPool);
        assertTrue(pool.wasResourcePlayed(R.raw.guagua_show));
        assertTrue(pool.wasResourcePlayed(R.raw.guagua_sound_3));
        assertTrue(pool.wasResourcePlayed(R.raw.guagua_prize_small));
        // Local totals: 20 points and one invoice saved.
        assertEquals(20, AppHelper.getIntPref(app, "point", 0));
        assertEquals("20", ((TextView) main.findViewById(R.id.tv_point)).getText().toString());
        assertEquals(1, AppHelper.getIntPref(app, "invoice", 0));
        // The server account ends at 25: the 20 scan points plus the scan mission's 5.
        idleUntil(() -> server.account("tok13").points == 25);
        assertEquals(25, server.account("tok13").points);
        assertNotNull(captureToast(main, "AB13131313"));
        // the same invoice again, once the duplicate window has passed
        Thread.sleep(2600);
        // Passes once the already-scanned toast has been shown.
        scan(text, () -> ShadowToast.showedToast("此張發票已被掃描過"));
    }

    @Test
    public void job14_lineItemsFromMofFillJsonAndAmount() throws Exception {
        // The MOF line items total 2×45 + 35 = 125, which replaces the 100 carried in the QR.
        server.addInvoice(null, "AB14141414", AppHelper.formatDate(today), "1234", "12345678", "鮮奶,2,45", "御飯糰,1,35");
        startOnZxing();
        String text = payload("AB14141414", today, "1234", 100, "12345678");
        String period = new InvoiceRecord(text).period;
        // The MOF lookup follows the save, so the test waits for the json and not for the row.
        scan(text, () -> !row("AB14141414", period).getJson_string().isEmpty());
        Item item = row("AB14141414", period);
        assertEquals("125", item.getMoney());
        assertTrue(item.getJson_string().contains("御飯糰"));
    }

    @Test
    public void job15_sellerCategoryFromServer() throws Exception {
        server.addSeller("12345678", "統一超商股份有限公司", 1);
        startOnZxing();
        String text = payload("AB15151515", today, "1234", 100, "12345678");
        String period = new InvoiceRecord(text).period;
        // The scan waits until the row takes category 1 from the server.
        scan(text, () -> row("AB15151515", period).getCategory() == 1);
        assertEquals(1, SellerCategoryCache.getInstance().getCategory("12345678"));
        // The category is cached in memory and also kept in the sellerCategoryList pref.
        assertTrue(AppHelper.getStringPref(app, "sellerCategoryList", "").contains("12345678"));
    }

    @Test
    public void job16_edgeDateAsksForPeriodAndReminderCanBeSilenced() throws Exception {
        String prev = AppUtil.getPreviousPeriodKey(AppUtil.getCurrentPeriod());
        String next = AppUtil.getNextPeriod(prev);
        // Expects a three-digit ROC year: "11304" gives April 2024, whose last day is "20240430".
        YearMonth ym = YearMonth.of(Integer.parseInt(prev.substring(0, 3)) + 1911, Integer.parseInt(prev.substring(3)));
        String lastDay = ym.atEndOfMonth().toString().replace("-", "");
        MainActivity main = startOnZxing();
        // The last day of an even month could belong to either period, so an AlertDialog asks
        // which.
        scan(payload("AB16161616", lastDay, "1234", 100, "12345678"), () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button carries the next period's month-range label. Choosing it saves the
        // invoice there.
        assertEquals(AppUtil.monthRangeLabel(next), choose.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("AB16161616", row("AB16161616", next).getInvoice());
        // An absent row comes back as an item with an empty invoice number, not null.
        assertTrue(row("AB16161616", prev).getInvoice().isEmpty());
        // "don't throw invoices away" reminder: ticked, it stays away for this month
        Dialog drop = dialogWith(R.id.cb_notShow);
        ((CheckBox) drop.findViewById(R.id.cb_notShow)).setChecked(true);
        tap(drop.findViewById(R.id.btn_ok));
        Calendar now = Calendar.getInstance();
        // The stored value is the year joined with the zero-based Calendar month, e.g. April 2024
        // gives "20243".
        assertEquals("" + now.get(Calendar.YEAR) + now.get(Calendar.MONTH), AppHelper.getStringPref(app, "isShowNotDropDialog", ""));
        assertFalse(main.captureFragment.shouldShowNotDrop());
    }

    /** A camera of the given flash modes (null: no flash). */
    @Implements(Camera.class)
    public static class ShadowFlashCamera extends ShadowCamera {
        /**
         * Set before the camera opens. It is read once per camera instance.
         */
        static String[] flashModes;
        /**
         * Flash modes are applied on the first getParameters call only, so later calls keep the
         * flash mode the app set.
         */
        private boolean set;

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            if (!set) {
                set = true;
                ((ShadowCamera.ShadowParameters) Shadow.extract(p)).setSupportedFlashModes(flashModes == null ? new String[0] : flashModes);
                if (flashModes == null) {
                    p.remove("flash-mode");
                } else {
                    p.setFlashMode("off");
                }
            }
            return p;
        }
    }

    @Test
    public void job17_torchTurnsOnAndOffOrSaysThereIsNoFlash() throws Exception {
        ShadowFlashCamera.flashModes = new String[]{"off", "on", "torch"};
        MainActivity main = startOnZxing();
        tap(main.findViewById(R.id.rl_flashlightB));
        // The first tap turns on torch mode, and the second turns it back to off.
        assertEquals("torch", CameraManager.getInstance().camera.getParameters().getFlashMode());
        tap(main.findViewById(R.id.rl_flashlightB));
        assertEquals("off", CameraManager.getInstance().camera.getParameters().getFlashMode());
        // a camera without a flash
        ShadowFlashCamera.flashModes = null;
        // Closing and reopening the driver makes a new Camera, whose shadow applies the now null
        // flash modes.
        CameraManager.getInstance().closeDriver();
        CameraManager.getInstance().openDriver(main.captureFragment.getScannerHolder());
        tap(main.findViewById(R.id.rl_flashlightB));
        assertEquals("您的裝置沒有閃光燈功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job18_visionNotOperationalFallsBackToZxing() throws Exception {
        // No Scanner pref is set and Vision is not operational, so startup must switch to ZXing by
        // itself.
        MainActivity main = startMain();
        // The switch restarts ZXing after 1 s and tells of it after 1.5 s; the camera may need a
        // further delayed step, so the clock goes on until the ZXing camera previews.
        ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS);
        // The looper is advanced in 25 ms steps, up to 400 times, until the ZXing camera reports
        // previewing.
        for (int i = 0; i < 400 && !CameraManager.getInstance().previewing; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertFalse(CaptureFragment.visionMode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_camera_zxing).getVisibility());
        // The fallback is remembered in the GoogleVisionOperational pref as false.
        assertFalse(AppHelper.getBooleanPref(app, "GoogleVisionOperational", true));
        assertTrue(ShadowToast.showedToast("目前新版掃描引擎無法使用，已自動切換為舊版掃描引擎"));
        String text = payload("AB18181818", today, "1234", 100, "12345678");
        String period = new InvoiceRecord(text).period;
        // After the fallback, a ZXing scan saves the invoice.
        scan(text, () -> !row("AB18181818", period).getInvoice().isEmpty());
    }

    /**
     * Play services' barcode model is not on this host: by default the detector is not
     * operational, as here; made operational, it sees the code shown to it.
     */
    @Implements(BarcodeDetector.class)
    public static class ShadowVisionDetector {
        static boolean operational;
        static String shown;

        @Implementation
        protected SparseArray<Barcode> detect(Frame frame) {
            // With no text set, the detector finds nothing. Otherwise it returns one barcode keyed
            // by the text's hash.
            SparseArray<Barcode> found = new SparseArray<>();
            if (shown != null) {
                Barcode b = new Barcode();
                b.rawValue = b.displayValue = shown;
                found.append(shown.hashCode(), b);
            }
            return found;
        }

        @Implementation
        protected boolean isOperational() {
            return operational;
        }
    }

    @Test
    public void job19_smstoCodeOpensMessaging() throws Exception {
        // Operational Vision keeps the tab in Vision mode, so frames go through
        // ShadowVisionDetector.
        ShadowVisionDetector.operational = true;
        MainActivity main = startMain();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(CaptureFragment.visionMode);
        // the preview's surface comes up, and the Vision camera starts on it
        CameraSourcePreview preview = main.captureFragment.cameraPreview;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview.surfaceView).getFakeSurfaceHolder();
        // The callbacks are copied before the loop because surfaceCreated may change the holder's
        // list.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        VisionCameraSource source = main.captureFragment.visionCamera;
        // The Vision source opened its camera on the surface that came up.
        assertNotNull(source.camera);
        // Only the first colon after the number splits address from body, so "a:b" stays whole.
        String[][] cases = {{"SMSTO:123:hello", "123", "hello"}, {"SMSTO:456:a:b", "456", "a:b"}};
        for (String[] c : cases) {
            ShadowVisionDetector.shown = c[0];
            for (int i = 0; i < 200 && shadowOf(main).peekNextStartedActivity() == null; i++) {
                // One of the buffers the Vision source allocated, so the preview callback receives
                // a buffer it knows.
                byte[] buffer = source.bytesToByteBuffer.keySet().iterator().next();
                shadowOf(source.camera).invokePreviewCallback(buffer);
                Thread.sleep(25);
                idle();
            }
            Intent intent = nextStarted(main);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("vnd.android-dir/mms-sms", intent.getType());
            assertEquals(c[1], intent.getStringExtra("address"));
            assertEquals(c[2], intent.getStringExtra("sms_body"));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // titles measured as drawn, so a long one would wrap
    public void job20_giftPanelAndLeftEventIconOpenTheirPages() throws Exception {
        // The fourth title is too long for one line: it is cut, and its item stays within its step.
        String[] titles = {"發票集點活動", "雲端發票抽獎", "載具歸戶禮", "跨年倒數集點大放送", "冬季暖心送"};
        for (int i = 0; i < titles.length; i++) {
            // Five gift-panel events, each with its own path, so every item's intent can be
            // checked.
            server.addEvent(1, titles[i], "/post/event-" + (i + 1), 1);
        }
        // the left event, first sent by the server at this launch
        String[][] left = {{"event_left_url", "/post/left"}, {"event_left_title", "左邊活動"}, {"event_left_icon", "/img/left.png"}};
        for (String[] kv : left) {
            server.config.put(kv[0], kv[1]);
        }
        MainActivity main = startOnZxing();
        CaptureFragment capture = main.captureFragment;
        // Items arrive from the server after launch, so the test waits for all five.
        idleUntil(() -> capture.viewList.size() == 5);
        View item = capture.viewList.get(0);
        assertEquals("發票集點活動", text(item, R.id.tv_name));
        ImageView icon = item.findViewById(R.id.iv_icon);
        // The icon loads asynchronously.
        idleUntil(() -> icon.getDrawable() != null);
        assertNotNull(icon.getDrawable());
        // The gift shows its closed art from the start; the envelope shows only while it flies.
        ImageView gift = main.findViewById(R.id.iv_gift);
        assertNotNull(gift.getDrawable());
        assertFalse(main.findViewById(R.id.iv_envelope).isShown());
        // The word 禮物 shown on the tab is the gift's: a finger on it opens the panel.
        View screen = main.getWindow().getDecorView();
        TextView word = shownText(screen, "禮物");
        assertNotNull(word);
        finger(screen, word);
        assertTrue(capture.giftOpened);
        // Each item's title takes a finger's tap: no other item or control of the tab lies over it.
        for (int i = 0; i < titles.length; i++) {
            TextView title = capture.viewList.get(i).findViewById(R.id.tv_name);
            // Each title must stay on one line, which NATIVE graphics measures as it is drawn.
            assertEquals(1, title.getLineCount());
            finger(screen, title);
            Intent web = nextStarted(main);
            assertEquals(SpecialEventActivity.class.getName(), web.getComponent().getClassName());
            // The event's path is joined to the server URL.
            assertEquals(AppHelper.serverUrl + "/post/event-" + (i + 1), web.getStringExtra("KEYS_URL"));
        }
        View leftIcon = main.findViewById(R.id.iv_left_event_icon);
        idleUntil(() -> leftIcon.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, leftIcon.getVisibility());
        tap(leftIcon);
        Intent web = nextStarted(main);
        assertEquals(AppHelper.serverUrl + "/post/left", web.getStringExtra("KEYS_URL"));
        assertEquals("左邊活動", web.getStringExtra("KEYS_TITLE"));
    }

    @Test
    public void job21_announcementAndNewsPage() throws Exception {
        server.addNews("發票開獎囉", "https://news.example/1", "", "內容");
        MainActivity main = startOnZxing();
        // Triggers the news load directly, and the test then waits for the text to show.
        main.loadNews();
        View bar = main.findViewById(R.id.rl_announcement);
        TextView announcement = main.findViewById(R.id.tv_announcement);
        idleUntil(() -> announcement.getText().length() > 0);
        assertEquals("發票開獎囉", announcement.getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(bar);
        // Tapping the bar opens the item's link as the intent's data.
        assertEquals(Uri.parse("https://news.example/1"), nextStarted(main).getData());
        tap(main.findViewById(R.id.iv_scan_notify));
        // The bar goes, its text with it.
        assertFalse(announcement.isShown());
        Intent news = nextStarted(main);
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        NewsActivity page = Robolectric.buildActivity(NewsActivity.class, news).setup().get();
        assertEquals(1, page.newsList.getAdapter().getCount());
        // Opening the news page resets the unread count to 0.
        assertEquals(0, AppHelper.getIntPref(app, "unread_number", -1));
        page.newsList.performItemClick(null, 0, 0);
        assertEquals(Uri.parse("https://news.example/1"), nextStarted(page).getData());
        View screen = page.getWindow().getDecorView();
        finger(screen, shownText(screen, "返回"));
        // The back control finishes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void job22_pointCounterOpensMissions() throws Exception {
        AppHelper.putIntPref(app, "point", 35);
        MainActivity main = startOnZxing();
        assertEquals("35", ((TextView) main.findViewById(R.id.tv_point)).getText().toString());
        // The point counter opens a dialog. Its main image starts MissionActivity for result with
        // request code 700.
        tap(main.findViewById(R.id.rl_point));
        tap(dialogWith(R.id.iv_main).findViewById(R.id.iv_main));
        ShadowActivity.IntentForResult mission = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MissionActivity.class.getName(), mission.intent.getComponent().getClassName());
        assertEquals(700, mission.requestCode);
    }

    @Test
    public void job23_threeDigitCheckerAndPrizeList() throws Exception {
        // Prize numbers for the previous period and the one before, so both the back and forward
        // period keys can be used.
        AppHelper.putStringPref(app, AppUtil.getPreviousPeriod(), "12345678 87654321 11111111 456");
        AppHelper.putStringPref(app, AppUtil.getPreviousPeriodKey(AppUtil.getPreviousPeriod()), "22222222 33333333 44444444 789");
        MainActivity main = startOnZxing();
        tap(main.findViewById(R.id.rl_3maB));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(700, started.requestCode);
        ExchangeActivity exchange = Robolectric.buildActivity(ExchangeActivity.class, started.intent).setup().get();
        View screen = exchange.getWindow().getDecorView();
        finger(screen, shownText(screen, "音效"));
        // The sound toggle switches the exchange_isSound pref off.
        assertFalse(AppHelper.getBooleanPref(app, "exchange_isSound", true));
        // The latest period has no key after it; a step back swaps which key, with its word, shows.
        assertNull(shownText(screen, "下一期"));
        finger(screen, shownText(screen, "上一期"));
        assertNull(shownText(screen, "上一期"));
        finger(screen, shownText(screen, "下一期"));
        assertNull(shownText(screen, "下一期"));
        tap(exchange.findViewById(R.id.btn_exchange_4));
        finger(screen, shownText(screen, "刪除"));
        // Delete removes the digit 4 typed just before, leaving the field empty.
        assertEquals("", exchange.inputField.getText().toString());
        // Three-digit cases: "111" matches the end of 11111111, "456" matches the added 456, and
        // "000" matches nothing, so no dialog appears.
        String[][] cases = {{"111", "中獎", "對中頭獎11111111，最少得 200 元，有機會中更多！"},
                {"456", "中獎", "對中加開六獎456，恭喜獲得 200 元！"}, {"000", "沒中", null}};
        int[] buttons = {R.id.btn_exchange_0, R.id.btn_exchange_1, R.id.btn_exchange_2, R.id.btn_exchange_3,
                R.id.btn_exchange_4, R.id.btn_exchange_5, R.id.btn_exchange_6};
        for (String[] c : cases) {
            for (char digit : c[0].toCharArray()) {
                // '1' - '0' = 1, so each digit picks its own button from the array.
                tap(exchange.findViewById(buttons[digit - '0']));
            }
            assertEquals(c[1], exchange.resultText.getText().toString());
            if (c[2] != null) {
                Dialog shown = ShadowDialog.getLatestDialog();
                assertEquals(c[2], ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
                shown.dismiss();
            }
            // Clearing between cases keeps each case to exactly three digits.
            tap(exchange.findViewById(R.id.btn_exchange_clear));
        }
        // A digit's voice asked of a released player stays silent.
        idleUntil(() -> exchange.soundPlayer.soundIdMap.containsKey(R.raw.google_4));
        exchange.soundPlayer.release();
        exchange.soundPlayer.playAmountSound("4");
        tap(exchange.findViewById(R.id.tv_prize_list));
        PrizeListActivity list = Robolectric.buildActivity(PrizeListActivity.class, nextStarted(exchange)).setup().get();
        // The prize list page loads the server's awards-list URL.
        assertTrue(shadowOf(list.webView).getLastLoadedUrl().startsWith(AppHelper.serverUrl + "/invoice-awardslist"));
    }

    private ManualInputActivity openManualInput(MainActivity main) {
        tap(main.findViewById(R.id.rl_manulInput));
        Intent intent = nextStarted(main);
        assertEquals(ManualInputActivity.class.getName(), intent.getComponent().getClassName());
        ManualInputActivity input = Robolectric.buildActivity(ManualInputActivity.class, intent).setup().get();
        // Advances the main clock 1 s so the activity's delayed startup work runs.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        return input;
    }

    private static void type(ManualInputActivity input, String letters, String digits, String random) throws Exception {
        input.charEdit.setText(letters);
        input.numberEdit.setText(digits);
        input.randomEdit.setText(random);
        // Waits 600 ms of real time before save is tapped.
        Thread.sleep(600);
        tap(input.saveLayout);
    }

    @Test
    public void job24_manualEntryWithRandomCodeUploadsForPoints() throws Exception {
        login("tok24");
        server.addInvoice(null, "AB24242424", AppHelper.formatDate(today), "1234", "12345678", "鮮奶,2,45");
        server.addInvoice(null, "AB24242425", AppHelper.formatDate(today), "1234", "12345678", "鮮奶,1,45");
        ManualInputActivity input = openManualInput(startOnZxing());
        String period = input.period;
        // The random code matches the server's, so the upload succeeds. The amount is 2×45 = 90
        // from the MOF items.
        type(input, "AB", "24242424", "1234");
        idleUntil(() -> ShadowToast.showedToast("發票上傳成功！"));
        Item item = row("AB24242424", period);
        assertEquals("10", item.getPoint());
        assertEquals("90", item.getMoney());
        assertEquals(10, AppHelper.getIntPref(app, "point", 0));
        // 9999 does not match the server's 1234, so the toast shows and no row is saved.
        type(input, "AB", "24242425", "9999");
        idleUntil(() -> ShadowToast.showedToast("隨機碼輸入錯誤,\n請確認發票資訊是否正確."));
        assertTrue(ShadowToast.showedToast("隨機碼輸入錯誤,\n請確認發票資訊是否正確."));
        assertTrue(row("AB24242425", period).getInvoice().isEmpty());
    }

    @Test
    public void job25_paperInvoiceWithAmountAndMemo() throws Exception {
        ManualInputActivity input = openManualInput(startOnZxing());
        String period = input.period;
        // An empty random code marks a paper invoice, and the app asks for the amount in a dialog.
        type(input, "AB", "25252525", "");
        Dialog amount = dialogWith(R.id.edit_money);
        ((EditText) amount.findViewById(R.id.edit_money)).setText("50");
        ((EditText) amount.findViewById(R.id.edit_remark)).setText("早餐");
        tap(amount.findViewById(R.id.tv_confirm));
        Item item = row("AB25252525", period);
        // The stored random code is "****", with no points and type 9.
        assertEquals("****", item.getRandom_num());
        assertEquals("50", item.getMoney());
        assertEquals("0", item.getPoint());
        assertEquals("早餐", item.getRemark());
        assertEquals("9", item.getType());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("此張發票尚未開獎"));

        // Typed again with a random code the MOF does not know: the saved amount and memo stay.
        type(input, "AB", "25252525", "1234");
        idleUntil(() -> ShadowToast.showedToast("未能成功從財政部取得資訊,\n請確認發票資訊是否正確.\n\n或是店家還沒上傳資料\n(最晚於發票開立48小時後可查詢)"));
        assertEquals("50", row("AB25252525", period).getMoney());
        assertEquals("早餐", row("AB25252525", period).getRemark());
        // Found by the MOF, but the upload is refused (logged out): its reason is shown.
        server.addInvoice(null, "AB25252526", AppHelper.formatDate(today), "1234", "12345678", "鮮奶,1,45");
        // The MOF knows 25252526, but nothing logged in for this test, so the upload is refused
        // with a login request.
        type(input, "AB", "25252526", "1234");
        idleUntil(() -> ShadowToast.showedToast("請先登入"));
        assertTrue(ShadowToast.showedToast("請先登入"));
    }

    @Test
    public void qrPayloadParsing() {
        // Traced in payload: "20240315" gives period 11304, and hex 12C gives "300".
        InvoiceRecord r = new InvoiceRecord(payload("AB11111111", "20240315", "1234", 300, "12345678"));
        assertEquals("AB11111111", r.invoiceNumber);
        assertEquals("11304", r.period);
        assertEquals("20240315", r.gregorianDate);
        assertEquals("1234", r.randomCode);
        assertEquals("300", r.totalAmount);
        assertEquals("12345678", r.sellerId);
        assertEquals("UTF-8", r.encoding);
        // a Big5 payload's item name reads as scanned
        assertEquals("鮮奶", new InvoiceRecord(payload("AB11111111", "20240315", "1234", 300, "12345678").replace(":1:1:1:", ":1:1:0:")).remark);
        // an even month keeps its period; without ':' the extras are empty
        InvoiceRecord even = new InvoiceRecord(payload("AB11111111", "20240410", "1234", 300, "12345678").split(":")[0]);
        assertEquals("11304", even.period);
        assertEquals("", even.remark);
        // too short: raw kept, no invoice; "**" (the right-hand QR): nothing
        InvoiceRecord shortText = new InvoiceRecord("AB111111111130315");
        assertNull(shortText.invoiceNumber);
        assertEquals("AB111111111130315", shortText.raw);
        // A payload starting with "**" yields no record at all, not even raw.
        assertNull(new InvoiceRecord("**" + payload("AB11111111", "20240315", "1234", 300, "12345678")).raw);
    }

    @Test
    public void periodChoiceRules() {
        // only the last day of an even month can belong to two periods
        assertTrue(AppUtil.isEvenMonthEndDay("20240430"));
        assertFalse(AppUtil.isEvenMonthEndDay("20240429"));
        assertFalse(AppUtil.isEvenMonthEndDay("20240331"));
        // 2024 is a leap year, so February ends on the 29th.
        assertTrue(AppUtil.isEvenMonthEndDay("20240229"));
        assertEquals("11306", AppUtil.getNextPeriod("11304"));
        // Period 12 wraps to the next ROC year's period 02.
        assertEquals("11402", AppUtil.getNextPeriod("11312"));
        // a period is open until its draw, then claimable, then expired
        String current = AppUtil.getCurrentPeriod();
        assertEquals(0, AppUtil.checkPeriodStatus(current));
        String old = current;
        // Four periods back is eight months before the current one, which reports -1.
        for (int i = 0; i < 4; i++) {
            old = AppUtil.getPreviousPeriodKey(old);
        }
        assertEquals(-1, AppUtil.checkPeriodStatus(old));
    }
}
