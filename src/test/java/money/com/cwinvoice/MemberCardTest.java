/*
 * Exercises the member-card page of MainActivity's carrier tab and the add, scan, input and detail
 * screens it leads to. A shadow swaps Play services' BarcodeDetector for a ZXing reader, so the
 * scan screen decodes frames the test paints into the fake camera's buffer. The @Before method
 * registers a back-facing camera so the camera source can open. Cards persist as a Gson JSON list
 * under key_member_cards, which stored() reads back. Screens are chained by taking each started
 * intent and building the next activity from it.
 */
package money.com.cwinvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import analysis.ui.ElectronicCarrierFragment;
import analysis.ui.MemberCardFragment;
import app.prefs.AppHelper;
import app.prefs.StringCipher;
import app.scanner.BarcodeEncoder;
import money.com.cwinvoice.activity.AddMemberCardActivity;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.MemberCardDetailActivity;
import money.com.cwinvoice.activity.MemberCardInputActivity;
import money.com.cwinvoice.activity.MemberCardScanActivity;
import money.com.cwinvoice.model.MemberCard;
import server.StandInServer;

/** Member cards, page 2 of MainActivity's carrier tab (job 49). */
@Config(shadows = MemberCardTest.ShadowBarcodeDetector.class)
public class MemberCardTest extends AppTestBase {

    /**
     * Play services' barcode model is not on this host: the detector reads the frame's
     * luminance with ZXing and reports in Vision's format codes.
     */
    @Implements(BarcodeDetector.class)
    public static class ShadowBarcodeDetector {
        /**
         * Copies the frame's first w*h grayscale bytes as a luminance plane. duplicate() leaves
         * the frame's own buffer position untouched, and rewind starts the copy at 0. Any format
         * ZXing finds is reported at key 0: CODE_39 keeps its code, and every other format is
         * reported as CODE_128. An unreadable frame gives an empty array, so the scanner just
         * waits for the next frame.
         */
        @Implementation
        protected SparseArray<Barcode> detect(Frame frame) {
            SparseArray<Barcode> found = new SparseArray<>();
            int w = frame.getMetadata().getWidth(), h = frame.getMetadata().getHeight();
            byte[] y = new byte[w * h];
            frame.getGrayscaleImageData().duplicate().rewind().get(y);
            try {
                Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false))));
                Barcode b = new Barcode();
                b.rawValue = b.displayValue = r.getText();
                b.format = r.getBarcodeFormat() == BarcodeFormat.CODE_39 ? Barcode.CODE_39 : Barcode.CODE_128;
                found.append(0, b);
            } catch (NotFoundException e) {
                // nothing readable in this frame
            }
            return found;
        }

        /**
         * Always reports ready, so readiness checks see a working detector.
         */
        @Implementation
        protected boolean isOperational() {
            return true;
        }
    }

    /**
     * Filled by openMemberCards; deleteFromGrid and the back-navigation steps reuse the same
     * controller so main receives new intents.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void camera() {
        // One back camera with orientation 90, registered as camera 0 before each test.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Tab 3, page 2 (member cards). */
    private MemberCardFragment openMemberCards() {
        // Selects tab 3 and then the carrier pager's page 1, idling after each change so the
        // fragments exist before the cast lookup.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = controller.get();
        idle();
        main.viewPager.setCurrentItem(3, false); // at once: nothing draws here to run the slide
        idle();
        ElectronicCarrierFragment carrier = main.findTab(ElectronicCarrierFragment.class);
        carrier.viewPager.setCurrentItem(1, false);
        idle();
        return (MemberCardFragment) carrier.fragments.get(1);
    }

    /**
     * Consumes the next intent started from the given activity, asserts its class, and builds and
     * sets up that activity. The intent is removed from the queue, so a second call sees the
     * following start.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    /** The scan screen's camera surface comes up and shows a frame with the code, until a screen is started. */
    private static void showBarcode(MemberCardScanActivity scan, String code, BarcodeFormat format) throws Exception {
        // Calls surfaceCreated on every callback so the camera source starts previewing. The
        // frame's first w*h bytes (luminance) are set to white and the rest to 0x80, which is
        // neutral chroma. The code is drawn black in a (3/4 w) by (1/4 h) box from column w/8 and
        // row h/3. For a 640x480 preview that is a 480x120 box covering x 80..559 and rows
        // 160..279, inside the frame.
        SurfaceHolder holder = scan.mPreview.surfaceView.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(scan.mPreview.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        Camera camera = scan.cameraSource.camera;
        int w = scan.cameraSource.getPreviewSize().getWidth(), h = scan.cameraSource.getPreviewSize().getHeight();
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, w * h, frame.length, (byte) 0x80);
        BitMatrix m = new MultiFormatWriter().encode(code, format, w * 3 / 4, h / 4);
        for (int i = 0; i < m.getWidth(); i++) {
            for (int j = 0; j < m.getHeight(); j++) {
                if (m.get(i, j)) {
                    frame[(h / 3 + j) * w + w / 8 + i] = 0;
                }
            }
        }
        // Feeds up to 100 frames about 20 ms apart until the scan screen starts something. peek
        // does not consume that start, so next() can still take it; the sleep and idle give each
        // result time to reach the activity.
        for (int tries = 0; tries < 100 && shadowOf(scan).peekNextStartedActivity() == null; tries++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * A missing preference reads as "[]", so an empty store gives an empty list rather than null.
     */
    private List<MemberCard> stored() {
        return new Gson().fromJson(AppHelper.getStringPref(app, "key_member_cards", "[]"),
                new TypeToken<ArrayList<MemberCard>>() {}.getType());
    }

    @Test
    public void job49_addScannedCardShowsItsBarcodeAndLandsInTheGrid() throws Exception {
        // Two server cards and a 10-point add-card mission, with the account logged in through the
        // stored encrypted token.
        server.addMemberCard("7-ELEVEN", "22555003", "006241");
        server.addMemberCard("全家", "16606102", "00A0E9");
        server.addMission("MSL5", "super_achieve_add_member_card", "新增會員卡", 10, false, 1, "");
        StandInServer.Account account = server.account("tk-card");
        AppHelper.putBooleanPref(app, "LoginState", true);
        AppHelper.putStringPref(app, "keyCWC_access_token", StringCipher.encryptAes("", "tk-card"));
        MemberCardFragment cards = openMemberCards();
        // The description shows while no card is stored.
        assertEquals(View.VISIBLE, cards.descView.getVisibility());

        // "+": the frequent cards and the server's list.
        cards.addButton.performClick();
        // Main is paused and stopped as the platform would do when a new screen covers it; it is
        // restarted later through newIntent.
        controller.pause().stop();
        AddMemberCardActivity add = next(main, AddMemberCardActivity.class);
        ListView most = add.findViewById(R.id.lv_most);
        RecyclerView all = add.findViewById(R.id.lv_all);
        // The full list arrives asynchronously with the two server cards; the frequent list holds
        // one entry.
        idleUntil(() -> all.getAdapter().getItemCount() == 2);
        assertEquals(2, all.getAdapter().getItemCount());
        assertEquals(1, most.getCount());
        // The search box narrows the full list.
        ((SearchView) add.findViewById(R.id.searchview)).setQuery("eleven", false);
        idleUntil(() -> all.getAdapter().getItemCount() == 1);
        assertEquals(1, all.getAdapter().getItemCount());
        // The frequent entry's view is built straight from the adapter, and clicking it opens the
        // scanner titled with that card's name.
        most.getAdapter().getView(0, null, most).performClick();

        MemberCardScanActivity scan = next(add, MemberCardScanActivity.class);
        assertEquals("全家", scan.titleText.getText().toString());
        showBarcode(scan, "2901234567890", BarcodeFormat.CODE_128);

        MemberCardInputActivity input = next(scan, MemberCardInputActivity.class);
        assertEquals("2901234567890", input.barCodeInput.getText().toString());
        assertEquals("全家", input.nameInput.getText().toString());
        Thread.sleep(510); // a second tap within half a second is ignored
        input.confirmButton.performClick();
        // Confirming a new card grants the add-card mission: 0 + 10 = 10 points.
        idleUntil(() -> account.points == 10);
        assertEquals(10, account.points);

        MemberCardDetailActivity detail = next(input, MemberCardDetailActivity.class);
        assertEquals("2901234567890", detail.numberText.getText().toString());
        Bitmap barcode = ((BitmapDrawable) detail.barcodeImage.getDrawable()).getBitmap();
        assertNotNull(barcode);
        assertEquals(1, stored().size());
        // The stored card keeps the parent id of the server card that the frequent entry referred
        // to.
        assertEquals("16606102", stored().get(0).parentBan);
        detail.shareButton.performClick();
        // The share intent's URI carries the card name and number as message text.
        String share = shadowOf(detail).getNextStartedActivity().getDataString();
        assertTrue(share.startsWith("line://msg/text/?"));
        assertTrue(share.contains("全家 會員卡號2901234567890"));

        // Back: to the MainActivity below, which keeps its page.
        View page = detail.getWindow().getDecorView();
        finger(page, shownText(page, "返回"));
        Intent back = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP together with the singleTop launch mode sends the intent to the existing
        // MainActivity instead of a new one. That is why the same controller receives it and the
        // tab and page are kept.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityInfo mainInfo = app.getPackageManager().getActivityInfo(back.getComponent(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, mainInfo.launchMode);
        controller.newIntent(back).restart().resume();
        idle();
        assertEquals(3, main.viewPager.getCurrentItem());
        assertEquals(1, main.findTab(ElectronicCarrierFragment.class).viewPager.getCurrentItem());
        // With a card stored, the description hides and the grid shows the single card.
        assertEquals(View.GONE, cards.descView.getVisibility());
        assertEquals(1, cards.cardGrid.getCount());
        // No carrier barcode is bound: the card's dialog shows no carrier row.
        cards.cardGrid.getChildAt(0).performClick();
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.tv_carrier).isShown());
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.iv_carrier).isShown());
        // A finger on its key's word 關閉 closes it.
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        View dialog = shown.getWindow().getDecorView();
        finger(dialog, shownText(dialog, "關閉"));
        assertFalse(shown.isShowing());
    }

    /**
     * Title and name are the same, and the colour is fixed; barCodeFormat is left at its default,
     * so the format comes from the number itself.
     */
    private static MemberCard card(String title, String barCode, String parentBan) {
        MemberCard card = new MemberCard();
        card.title = card.name = title;
        card.barCode = barCode;
        card.parentBan = parentBan;
        card.color = "00A0E9";
        return card;
    }

    /** A grid card's dialog, "manage", and "是" in the detail's delete prompt; back on MainActivity. */
    private void deleteFromGrid(MemberCardFragment cards, int index) {
        // Opens the card's dialog and its manage button, deletes with the positive answer, then
        // returns to main by delivering the detail screen's started intent through newIntent. The
        // resume then refreshes the grid.
        cards.cardGrid.getChildAt(index).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        MemberCardDetailActivity detail = next(main, MemberCardDetailActivity.class);
        detail.deleteText.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        controller.pause().stop().newIntent(shadowOf(detail).getNextStartedActivity()).restart().resume();
        idle();
    }

    @Test
    public void storedList_favouriteMovesBetweenTheTabsNoAddKeepsItAndDeleteTakesTheFirstMatch() {
        // Identical cards at positions 0 and 2 make it visible which duplicate a delete removes.
        AppHelper.putStringPref(app, "key_member_cards", new Gson().toJson(List.of(
                card("全家", "111", "16606102"), card("康是美", "222", "80317012"), card("全家", "111", "16606102"))));
        AppHelper.putBooleanPref(app, "key_has_member_card", true);
        MemberCardFragment cards = openMemberCards();
        assertEquals(3, cards.cardGrid.getCount());

        // 最愛 lists the starred card; a tap on its star hands it back to 全部.
        finger(main.getWindow().getDecorView(), shownText(cards.cardGrid.getChildAt(1), "最愛"));
        cards.loveTabView.performClick();
        idle();
        assertEquals(1, cards.cardGrid.getCount());
        // Unstarring in the 最愛 tab empties it and clears isLove on stored card 1.
        cards.cardGrid.getChildAt(0).findViewById(R.id.iv_star).performClick();
        idle();
        assertEquals(0, cards.cardGrid.getCount());
        assertFalse(stored().get(1).isLove);
        cards.allTabView.performClick();
        idle();
        assertEquals(3, cards.cardGrid.getCount());

        // Starring in 全部 moves the card out of that tab, so 3 becomes 2 and stored card 0 is the
        // favourite.
        cards.cardGrid.getChildAt(0).findViewById(R.id.iv_star).performClick();
        idle();
        assertTrue(stored().get(0).isLove);
        assertEquals(2, cards.cardGrid.getCount());

        // Deleting the second 全家 (opened with noAdd, so nothing was appended) removes the first match: the favourite.
        deleteFromGrid(cards, 1);
        assertEquals(2, stored().size());
        assertFalse(stored().get(0).isLove || stored().get(1).isLove);
        assertEquals(2, cards.cardGrid.getCount());

        // Two more deletes empty the store, clear the has-card flag and bring the description
        // back.
        deleteFromGrid(cards, 0);
        deleteFromGrid(cards, 0);
        assertTrue(stored().isEmpty());
        assertFalse(AppHelper.getBooleanPref(app, "key_has_member_card", true));
        assertEquals(View.VISIBLE, cards.descView.getVisibility());
    }

    /**
     * Decodes a bitmap's ARGB pixels back to text. ZXing throws NotFoundException when nothing is
     * readable.
     */
    private static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void barcodeEncoding_cardFormatRoundTripsAndContentItCannotTakeLeavesOnlyTheNumber() throws Exception {
        MemberCard card = card("全家", "FM-0042", "16606102");
        // With barCodeFormat unset, this number with letters and a hyphen maps to CODE_39.
        assertEquals(BarcodeFormat.CODE_39, card.getZXingFormat());
        Bitmap bitmap = BarcodeEncoder.encodeBitmap(card.barCode, card.getZXingFormat(), 260, 90);
        // The bitmap keeps the requested height of 90.
        assertEquals(90, bitmap.getHeight());
        assertEquals("FM-0042", read(bitmap));
        // Empty content gives a null bitmap instead of throwing.
        assertNull(BarcodeEncoder.encodeBitmap("", BarcodeFormat.CODE_39, 260, 90));

        card.barCodeFormat = 256; // a QR card holding Chinese text
        // A square 260x260 encode round-trips non-ASCII text, so that content is carried in full.
        assertEquals("會員 FM-0042", read(BarcodeEncoder.encodeBitmap("會員 FM-0042", card.getZXingFormat(), 260, 260)));

        card.barCodeFormat = 32; // EAN-13 with a wrong check digit
        card.barCode = "4710000000001";
        assertEquals(BarcodeFormat.EAN_13, card.getZXingFormat());
        // noAdd opens the detail screen without appending the card, which is why the store stays
        // empty.
        Intent open = new Intent(app, MemberCardDetailActivity.class).putExtra("data", card).putExtra("noAdd", true);
        MemberCardDetailActivity detail = Robolectric.buildActivity(MemberCardDetailActivity.class, open).setup().get();
        // A number the format rejects leaves no barcode image, but the number text is still shown.
        assertNull(detail.barcodeImage.getDrawable());
        assertEquals("4710000000001", detail.numberText.getText().toString());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void scanSkipsInvoiceShapedCodesAndTypingNeedsNumberAndName() throws Exception {
        // Built on its own; rl_add opens the scanner under the generic title.
        AddMemberCardActivity add = Robolectric.buildActivity(AddMemberCardActivity.class).setup().get();
        add.findViewById(R.id.rl_add).performClick();
        MemberCardScanActivity scan = next(add, MemberCardScanActivity.class);
        assertEquals("其他卡片", scan.titleText.getText().toString());
        // This invoice-shaped CODE_128 value is skipped, so all 100 frames pass and nothing
        // starts.
        showBarcode(scan, "12345AB123456789012", BarcodeFormat.CODE_128);
        assertNull(shadowOf(scan).getNextStartedActivity());
        // A CODE_39 value is accepted and opens the input screen with the number filled in.
        showBarcode(scan, "A123456", BarcodeFormat.CODE_39);

        MemberCardInputActivity input = next(scan, MemberCardInputActivity.class);
        assertEquals("A123456", input.barCodeInput.getText().toString());
        // With the name emptied, confirm only toasts and starts nothing.
        input.nameInput.setText("");
        input.confirmButton.performClick();
        assertEquals("請輸入會員卡號碼", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(input).getNextStartedActivity());
        // Waits past the half-second guard so the next confirm is not ignored.
        Thread.sleep(510);
        input.nameInput.setText("健身房");
        input.confirmButton.performClick();
        MemberCardDetailActivity detail = next(input, MemberCardDetailActivity.class);
        // A card typed in without a server entry stores parent id "-1" under the typed name,
        // keeping the CODE_39 format it was scanned with.
        assertEquals("-1", stored().get(0).parentBan);
        assertEquals("健身房", stored().get(0).name);
        assertEquals(BarcodeFormat.CODE_39, stored().get(0).getZXingFormat());
        assertNotNull(detail.barcodeImage.getDrawable());
    }
}
