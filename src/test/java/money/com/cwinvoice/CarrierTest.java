/*
 * Robolectric tests for the carrier page at index 3 of MainActivity's view pager and the screens
 * it starts, checked against the StandInServer held in `server`. The helpers prepare preferences
 * that mark a barcode as bound, launch MainActivity, open the add-carrier sheet, find dialogs by
 * message text and lay out lists so their rows exist. Most tests follow the same path: seed the
 * server or preferences, open the tab, act on views, `await` the asynchronous result, then assert
 * on views, preferences or the server's records. `carrierTab` sets `main` and `mainController`, so
 * it must run before `pick` or any use of `main`. BarcodeFragment.carrierList is static and is
 * read across screens.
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
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import analysis.ui.ElectronicCarrierFragment;
import app.feature.CodeListLoader;
import app.feature.UserSession;
import app.invoice.KeyPair;
import app.prefs.AppHelper;
import app.prefs.AppUtil;
import app.prefs.StringCipher;
import money.com.cwinvoice.activity.AddCreditCardActivity;
import money.com.cwinvoice.activity.AddOverseaECommerceActivity;
import money.com.cwinvoice.activity.CarrierDetailActivity;
import money.com.cwinvoice.activity.CarrierInvoiceActivity;
import money.com.cwinvoice.activity.EBarcodeRegisterAndBindActivity;
import money.com.cwinvoice.activity.EInvoiceDescViewController;
import money.com.cwinvoice.activity.FullScreenImageActivity;
import money.com.cwinvoice.activity.LoveCodeActivity;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.aggregate.AggregateActivityCreditCard;
import money.com.cwinvoice.activity.aggregate.AggregateActivityEasyCard;
import money.com.cwinvoice.activity.aggregate.AggregateActivityIcash;
import money.com.cwinvoice.activity.aggregate.AggregateActivityPXMarket;
import money.com.cwinvoice.activity.aggregate.NFCActivityEasyCard;
import money.com.cwinvoice.base.AbstractAggregateActivity;
import money.com.cwinvoice.bean.CarrierItem;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.fragment.BarcodeFragment;
import money.com.cwinvoice.provider.MyWidgetProvider;
import money.com.cwinvoice.helper.CarrierHelper;
import money.com.cwinvoice.lib.invoice.EInvoiceHelper;
import money.com.cwinvoice.helper.CloudPrizeHelper;
import server.StandInServer;

/** The carrier tab (tab 3) and the screens it leads to, against the stand-in server. */
public class CarrierTest extends AppTestBase {

    /**
     * Shared so the server record and the stored preferences agree. `bound(CODE)` gives a matching
     * verify code, while `bound("9999")` gives one the server rejects.
     */
    private static final String MOBILE = "0912345678", BARCODE = "/ABC1234", CODE = "1234";
    /**
     * Null until `carrierTab` runs. job41 uses it to pause and resume MainActivity so the tab
     * reloads its favourites.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    /** The user takes a moment between taps (the app's tap debounce runs on the wall clock). */
    private static void pause(long millis) throws InterruptedException {
        // The debounce is a real sleep that looper idling does not advance. Callers sleep before
        // taps that follow closely: 600 ms in `pick`, and 2100 ms before each send button in
        // job47.
        Thread.sleep(millis);
    }

    /** A phone barcode bound on this phone (prefs as the bind screen leaves them) and known to the MOF. */
    private StandInServer.EinvUser bound(String storedCode) {
        // The server learns the same mobile, barcode and code the preferences will hold, so calls
        // made with the stored code succeed. Tests read the returned user's `carriers` rows, where
        // index 0 is the type, 1 the name and 2 the id.
        StandInServer.EinvUser user = server.addEinvUser(MOBILE, "a@example.com", BARCODE, CODE);
        AppHelper.putBooleanPref(app, "isBind", true);
        UserSession.setBarcode(app, BARCODE);
        // This may differ from the server's CODE on purpose; the brokers test passes "9999" to get
        // the wrong-code dialog at start.
        AppHelper.putStringPref(app, "verifycode", storedCode);
        return user;
    }

    /** The launcher start, then the carrier tab's phone barcode page as a user selects it. */
    private BarcodeFragment carrierTab() {
        // The package's launch intent starts MainActivity the way the launcher does, not with a
        // bare component intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = mainController.get();
        // Drains work posted during start, such as fragment setup and first requests, before the
        // pager is moved.
        idle();
        main.viewPager.setCurrentItem(3, false); // at once: nothing draws here to run the slide
        idle();
        // Looked up after the move, so the returned fragment is the one now attached and shown.
        return main.findBarcodeFragment();
    }

    /**
     * Runs at most three `idleUntil` rounds and stops early once the condition holds. The final
     * assertTrue turns a condition still false after three rounds into a test failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3 && !done.getAsBoolean(); i++) {
            idleUntil(done);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A dialog shown so far whose message holds text (other tabs show their own at start). */
    private static Dialog shown(String text) {
        // Returns the first dialog, in the shadow's order, whose message contains the text. The
        // result can be a dialog shown earlier in the same test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Alert-style dialogs keep their text in android.R.id.message, and the app's custom
            // dialogs in R.id.tv_msg. The check tries the first and falls back to the second.
            message = message != null ? message : dialog.findViewById(R.id.tv_msg);
            // A substring match, so a fragment such as " 共 1 張" finds a longer summary message.
            if (message != null && message.getText().toString().contains(text)) {
                return dialog;
            }
        }
        // Null means no match yet. Tests use it both as "keep waiting" inside `await` and with
        // assertNull as "never shown".
        return null;
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling after the click lets any dialog or activity start posted by it happen before the
        // next lookup.
        idle();
    }

    /** A widget placed on the home screen; the provider draws it as it is placed. */
    private int placeWidget() {
        // Robolectric creates the provider and inflates R.layout.widget_barcode for it. The
        // returned id is what `widgetText` reads back.
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyWidgetProvider.class, R.layout.widget_barcode);
    }

    private String widgetText(int widgetId) {
        // Read on each call, so text the provider wrote after placement (bind or unbind) shows up.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        return ((TextView) widget.findViewById(R.id.widget_barcode_text)).getText().toString();
    }

    /** Picks a carrier type in the "新增載具" bottom sheet; returns what the tab started. */
    private ShadowActivity.IntentForResult pick(BarcodeFragment tab, int rowId) throws InterruptedException {
        // Clears the tap debounce before the first tap in this sequence.
        pause(600);
        tab.noCardLayout.performClick();
        idle();
        // The sheet lives in the tab's parent fragment manager under this tag; a different tag
        // would return null here.
        DialogFragment sheet = (DialogFragment) tab.getParentFragmentManager().findFragmentByTag("IntervalPickerBottomSheetDialogFragment");
        sheet.getDialog().findViewById(rowId).performClick();
        // Advances the looper clock by 500 ms so a delayed start after the row tap actually fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Pops the next start-for-result recorded on `main`. It is null if the row started
        // nothing, so the caller's next call fails.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // The new activity is not linked to `main`. Its result reaches MainActivity only when a
        // test calls `receiveResult` itself, as job39 does.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * A RecyclerView that is never measured binds no rows. A fixed 1080x4000 box binds the first
     * rows, so `findViewHolderForAdapterPosition` returns non-null for them; positions past the
     * box still return null.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void job38_boundBarcodeShownCopiedBrightenedAndCycledToLoveCodes() {
        // Bound with the code the server knows, so the tab shows the barcode rather than an error.
        bound(CODE);
        // One starred love code, stored as the JSON array of fullName/code objects the app reads,
        // gives the arrows a second entry.
        AppHelper.putStringPref(app, "love_code_favorite_array", "[{\"fullName\":\"社團法人愛心助學協會\",\"code\":\"5201\"}]");
        BarcodeFragment tab = carrierTab();

        assertEquals(View.VISIBLE, tab.hasBindLayout.getVisibility());
        assertEquals(BARCODE, tab.nameText.getText().toString());
        // A non-null bitmap shows the barcode image was actually drawn, not left empty.
        assertNotNull(((BitmapDrawable) tab.barcodeImage.getDrawable()).getBitmap());

        tab.duplicateLayout.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(BARCODE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tab.lightSwitch.performClick();
        assertTrue(AppHelper.getBooleanPref(app, "barcodeLight", false));
        // The light switch both stores the preference and raises window brightness to 0.8.
        assertEquals(0.8f, main.getWindow().getAttributes().screenBrightness, 0.001f);

        View screen = main.getWindow().getDecorView();
        assertNull(shownText(screen, "上一個")); // a hidden key takes its word with it
        // The next arrow moves from the barcode to the single favourite, the last entry, so "下一個"
        // goes away and the copy action is hidden.
        finger(screen, shownText(screen, "下一個"));
        assertEquals("社團法人愛心助學協會", tab.loveNameText.getText().toString());
        assertEquals(View.INVISIBLE, tab.duplicateLayout.getVisibility());
        assertNull(shownText(screen, "下一個"));
        // Going back to the barcode clears the love-code name.
        finger(screen, shownText(screen, "上一個"));
        assertEquals("", tab.loveNameText.getText().toString());
    }

    @Test
    public void job39_63_bindScreenLogsInWithTheMofCodeAndTheTabAndWidgetShowTheBarcode() throws Exception {
        // The server knows the user, but nothing in preferences marks this phone as bound, so the
        // tab opens in its not-bound state.
        server.addEinvUser(MOBILE, "a@example.com", BARCODE, CODE);
        // A carrier already bound server-side, so the first fetch after binding returns exactly
        // one.
        server.bindCarrier(BARCODE, "1K0001", "悠遊卡", "1234567890123456");
        // A mission the bind should complete. The test later checks that its claim "VRA4" is
        // recorded on account tok-8.
        server.addMission("VRA4", "super_achieve_barcode", "綁定手機條碼", 2, true, 1, "once");
        AppHelper.putBooleanPref(app, "LoginState", true);
        // The token is stored in the cipher form the app reads, so requests made as logged in
        // belong to account tok-8.
        AppHelper.putStringPref(app, "keyCWC_access_token", StringCipher.encryptAes("", server.account("tok-8").token));
        // Placed before the tab opens, so the widget first shows the not-bound text.
        int widgetId = placeWidget();
        BarcodeFragment tab = carrierTab();
        assertEquals(View.VISIBLE, tab.noBindLayout.getVisibility());
        assertEquals("尚未綁定手機條碼", widgetText(widgetId));

        tab.noBindLayout.performClick();
        // The dialog's bottom button leads to the bind screen, started for a result with type 0,
        // which is bind mode (register mode is type 1).
        tap(ShadowDialog.getLatestDialog(), R.id.btn_bottom);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EBarcodeRegisterAndBindActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.intent.getIntExtra("type", -1));

        EBarcodeRegisterAndBindActivity bind = open(EBarcodeRegisterAndBindActivity.class, started.intent);
        String uuid = AppHelper.getDeviceUuid(app);
        // Captchas are keyed by device uuid. The wait lasts until the server has issued one and
        // the status line has its final text.
        await(() -> server.captchas.containsKey(uuid) && bind.statusTextView.getText().toString().endsWith("流暢"));
        bind.topInput.setText(MOBILE);
        bind.bottomInput.setText(CODE);
        // The captcha the server issued for this device; the screen sends it with the mobile and
        // code.
        bind.captchaInput.setText(server.captchas.get(uuid));
        bind.okButton.performClick();
        await(bind::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        assertEquals(BARCODE, UserSession.getBarcode(app));
        // Both values stored by the bind screen are the server's barcode and the typed code.
        assertEquals(CODE, UserSession.getVerifyCode(app));

        // The bind screen was opened apart from `main`, so its result is delivered by hand to
        // start the tab's refresh.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        await(() -> BarcodeFragment.carrierList.size() == 1);
        assertEquals(View.VISIBLE, tab.hasBindLayout.getVisibility());
        assertEquals(BARCODE, tab.nameText.getText().toString());
        // Binding turns `newsEnabled` on, and unbinding (job40) turns it off again.
        assertTrue(main.newsEnabled);
        assertEquals(BARCODE, widgetText(widgetId));
        await(() -> server.accounts.get("tok-8").claims.containsKey("VRA4"));
    }

    @Test
    public void job40_63_rebindFromTheSettingMenuUnbindsAndTheWidgetFollows() {
        bound(CODE);
        AppHelper.putStringPref(app, "love_code_favorite_array", "[{\"fullName\":\"社團法人愛心助學協會\",\"code\":\"5201\"}]");
        int widgetId = placeWidget();
        assertEquals(BARCODE, widgetText(widgetId));
        BarcodeFragment tab = carrierTab();
        // The light is turned on before unbinding, to check that it can still be switched off
        // afterwards.
        tab.lightSwitch.performClick();
        assertEquals(View.VISIBLE, tab.settingText.getVisibility());
        tab.settingText.performClick();
        // The setting menu's bottom button is the rebind entry; its confirmation's right button
        // removes the barcode.
        tap(ShadowDialog.getLatestDialog(), R.id.btn_bottom);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("確定要移除條碼並重新綁定嗎？", ((TextView) confirm.findViewById(R.id.tv_msg)).getText().toString());
        tap(confirm, R.id.tv_right);
        assertFalse(UserSession.isBound(app));
        assertFalse(main.newsEnabled);
        // Unbinding also resets the stored carrier list to an empty JSON array.
        assertEquals("[]", AppHelper.getStringPref(app, "key_jsonArray_carrier_list", ""));
        assertEquals(View.VISIBLE, tab.noBindLayout.getVisibility());
        assertFalse(tab.barcodeImage.isShown());
        // Nothing is left to copy; the light that is still on can be turned off.
        assertFalse(tab.duplicateLayout.isShown());
        assertTrue(tab.lightSwitch.isShown());
        tab.lightSwitch.performClick();
        assertFalse(AppHelper.getBooleanPref(app, "barcodeLight", true));
        assertEquals(View.GONE, tab.settingText.getVisibility());
        // The arrows cycle the bound barcode, so they leave with it.
        assertNull(shownText(main.getWindow().getDecorView(), "上一個"));
        assertNull(shownText(main.getWindow().getDecorView(), "下一個"));
        assertEquals("尚未綁定手機條碼", widgetText(widgetId));
    }

    @Test
    public void job41_starTwoLoveCodesAndTheArrowsCycleToThem() {
        bound(CODE);
        BarcodeFragment tab = carrierTab();
        // The setting menu's top button opens LoveCodeActivity.
        tab.settingText.performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.btn_top);
        LoveCodeActivity love = open(LoveCodeActivity.class, shadowOf(main).getNextStartedActivity());
        // Before any starring, code "5201" sits at index 2 of the screen's list.
        assertEquals("5201", love.codeList.get(2).first);

        star(love, "5201");
        star(love, "8585");
        love.confirmText.performClick();
        assertTrue(love.isFinishing());
        // Favourites are saved in the order they were starred, so "8585" is second.
        List<KeyPair> saved = CodeListLoader.loadFavorites(app);
        assertEquals(2, saved.size());
        assertEquals("8585", saved.get(1).first);

        // Pausing and resuming MainActivity makes the tab pick up the newly saved favourites.
        mainController.pause().resume();
        idle();
        tab.rightArrow.performClick();
        // Two taps pass the first favourite and land on the second, the last entry, so the next
        // arrow hides.
        tab.rightArrow.performClick();
        assertEquals(saved.get(1).second, tab.loveNameText.getText().toString());
        assertNull(shownText(main.getWindow().getDecorView(), "下一個"));
    }

    private static void star(LoveCodeActivity love, String code) {
        // Keeps the last index whose code matches, or -1 when none does. With -1 the view-holder
        // lookup below returns null and the test fails.
        int position = -1;
        for (int i = 0; i < love.codeList.size(); i++) {
            position = code.equals(love.codeList.get(i).first) ? i : position;
        }
        // Lays out the list each time, since starring may rebind rows.
        layOut(love.recyclerView);
        View row = love.recyclerView.findViewHolderForAdapterPosition(position).itemView;
        // Taps the row's "勾選" text inside that row only.
        finger(row, shownText(row, "勾選"));
    }

    @Test
    public void job42_aggregatedCarriersListedAndTheirInvoicesShownByPeriod() throws Exception {
        bound(CODE);
        server.bindCarrier(BARCODE, "1K0001", "悠遊卡", "1234567890123456");
        // A local invoice dated today in the current period, with the same carrier type and id as
        // the server carrier, so it is listed under that carrier.
        Item item = new Item();
        item.setInvoice("AB12345678");
        item.setDate(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        item.setPeriod(AppUtil.getCurrentPeriod());
        item.setMoney("150");
        item.setRandom_num("0000");
        // Stored as type "9". Once drawing data exists, the list reports it as "15".
        item.setType("9");
        item.setCarrierType("1K0001");
        item.setCarrierId2("1234567890123456");
        app.getClient().insertIfAbsent(item);

        BarcodeFragment tab = carrierTab();
        // The carrier fetch runs in the background. Waiting on the static list size confirms the
        // server's carrier arrived.
        await(() -> BarcodeFragment.carrierList.size() == 1);
        assertEquals(View.VISIBLE, tab.carrierRecyclerView.getVisibility());
        assertTrue(AppHelper.getStringPref(app, "key_jsonArray_carrier_list", "").contains("1234567890123456"));

        layOut(tab.carrierRecyclerView);
        View row = tab.carrierRecyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("悠遊卡", ((TextView) row.findViewById(R.id.tv_carrier_name)).getText().toString());
        // Drawn: the invoice wins nothing on the special list and is on the cloud's 800 list.
        AppHelper.putStringPref(app, item.getPeriod(), "11111111 22222222 33333333 44444444 55555555 123");
        // The cloud prize list is saved under "cloud:<period>_800" and holds this invoice number.
        CloudPrizeHelper.getInstance().savePrize(app, "cloud:" + item.getPeriod() + "_800", "AB12345678");
        row.performClick();
        // Tapping a carrier row starts CarrierInvoiceActivity for that carrier.
        CarrierInvoiceActivity invoices = open(CarrierInvoiceActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("悠遊卡", invoices.titleText.getText().toString());
        assertEquals("消費總金額(共1張發票)", invoices.totalText.getText().toString());
        assertEquals("AB12345678", invoices.invoices.get(0).getInvoice());
        assertEquals("15", invoices.invoices.get(0).getType());
        // The previous month has no invoices, so the list empties.
        invoices.prevMonthButton.performClick();
        assertEquals(0, invoices.invoices.size());

        // The phone barcode itself opens the same list for its own invoices.
        tab.barcodeImage.performClick();
        CarrierItem phone = (CarrierItem) shadowOf(main).getNextStartedActivity().getSerializableExtra("CarrierItem");
        assertEquals(BARCODE, phone.getCarrierId());
        // The phone barcode is passed as a CarrierItem of type "3J0002" with the barcode as its
        // id.
        assertEquals("3J0002", phone.getCarrierType());

        // The detail screen (no caller in this copy) shows the carrier and leads to its invoices.
        CarrierDetailActivity detail = open(CarrierDetailActivity.class,
                new Intent(app, CarrierDetailActivity.class).putExtra("CarrierItem", phone));
        // The detail screen labels type "3J0002" as "手機條碼", and type "5G0001" below as "跨境電商載具".
        assertEquals(BARCODE, detail.carrierIdText.getText().toString());
        assertEquals("手機條碼", detail.fieldTypeText.getText().toString());
        detail.browseInvoiceButton.performClick();
        assertEquals(CarrierInvoiceActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // A cross-border carrier's detail names its own type.
        CarrierItem cbec = new CarrierItem();
        cbec.setCarrierName("海外購物");
        cbec.setCarrierId("buyer@example.com");
        cbec.setCarrierType("5G0001");
        assertEquals("跨境電商載具", open(CarrierDetailActivity.class,
                new Intent(app, CarrierDetailActivity.class).putExtra("CarrierItem", cbec)).fieldTypeText.getText().toString());
    }

    @Test
    public void job42_storedCarriersListedWhenTheServerFetchFails() {
        // Bound on this phone, but the MOF does not know the barcode: the tab keeps the stored list.
        AppHelper.putBooleanPref(app, "isBind", true);
        // No server user exists for this barcode, so the fetch fails and the tab falls back to the
        // stored list.
        UserSession.setBarcode(app, BARCODE);
        AppHelper.putStringPref(app, "verifycode", CODE);
        // The stored list uses the carrierType, carrierName and carrierId2 keys.
        AppHelper.putStringPref(app, "key_jsonArray_carrier_list",
                "[{\"carrierType\":\"1H0001\",\"carrierName\":\"一卡通\",\"carrierId2\":\"9988776655\"}]");
        BarcodeFragment tab = carrierTab();
        assertEquals(View.VISIBLE, tab.carrierRecyclerView.getVisibility());
        layOut(tab.carrierRecyclerView);
        View row = tab.carrierRecyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("一卡通", ((TextView) row.findViewById(R.id.tv_carrier_name)).getText().toString());
    }

    @Test
    public void job43_44_pickerOpensTheGuidedFlowWhoseRefreshFindsTheNewCarrier() throws Exception {
        bound(CODE);
        BarcodeFragment tab = carrierTab();
        // The iCash row starts AggregateActivityIcash for a result.
        ShadowActivity.IntentForResult started = pick(tab, R.id.rl_carrier_icash);
        assertEquals(AggregateActivityIcash.class.getName(), started.intent.getComponent().getClassName());

        AggregateActivityIcash icash = open(AggregateActivityIcash.class, started.intent);
        View page = icash.getWindow().getDecorView();
        // Refreshing before the server has the carrier gives the "尚未歸戶" dialog.
        finger(page, shownText(page, "重新整理"));
        await(() -> shown("尚未歸戶") != null);

        server.bindCarrier(BARCODE, "2G0001", "iCash2.0", "9900112233");
        // With the carrier now on the server, the refresh reports success and adds it to the
        // stored list.
        icash.iv_refresh.performClick();
        await(() -> shown("已成功導入載具管理頁面") != null);
        assertTrue(AppHelper.getStringPref(app, "key_jsonArray_carrier_list", "").contains("9900112233"));
        // Refreshed again, the same carrier is not added twice.
        int dialogs = ShadowDialog.getShownDialogs().size();
        icash.iv_refresh.performClick();
        await(() -> ShadowDialog.getShownDialogs().size() > dialogs);
        // This counts occurrences. With limit -1 trailing empties are kept, so n occurrences split
        // into n+1 parts; one occurrence gives 2 parts, 2 - 1 = 1.
        assertEquals(1, AppHelper.getStringPref(app, "key_jsonArray_carrier_list", "").split("9900112233", -1).length - 1);

        // A step's help icon opens its pictures; a picture opens full screen.
        TextView step = icash.ll_steps.getChildAt(2).findViewById(R.id.tv_content);
        ClickableSpan[] spans = ((Spanned) step.getText()).getSpans(0, step.length(), ClickableSpan.class);
        // The span is invoked directly with its own view, as a tap on the linked text would do.
        spans[0].onClick(step);
        // The step picture in the help dialog starts FullScreenImageActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_step).performClick();
        Intent full = shadowOf(icash).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        open(FullScreenImageActivity.class, full);
        // The confirm text ends the flow with RESULT_OK.
        finger(page, shownText(page, "確認"));
        assertTrue(icash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(icash).getResultCode());
    }

    @Test
    public void job44_refreshFindsNothingNewWhenTheCarrierWasListedBefore() throws Exception {
        bound(CODE);
        server.bindCarrier(BARCODE, "1K0001", "悠遊卡", "1234567890123456");
        BarcodeFragment tab = carrierTab();
        // The carrier is already listed when the flow opens, so the refresh adds nothing and shows
        // the not-yet dialog, not the success one.
        await(() -> BarcodeFragment.carrierList.size() == 1);
        AbstractAggregateActivity easyCard = open(AggregateActivityEasyCard.class, pick(tab, R.id.rl_carrier_easy_card).intent);
        easyCard.iv_refresh.performClick();
        await(() -> shown("尚未歸戶") != null);
        assertNull(shown("已成功導入載具管理頁面"));
    }

    @Test
    public void job44_everyGuidedFlowOpensWithItsSteps() throws Exception {
        bound(CODE);
        BarcodeFragment tab = carrierTab();
        // Rows whose flows are all AbstractAggregateActivity subclasses; each must show a title
        // and more than one step.
        int[] rows = {R.id.rl_carrier_easy_card, R.id.rl_carrier_ipass, R.id.rl_carrier_shopee, R.id.rl_carrier_pchome,
                R.id.rl_carrier_line, R.id.rl_carrier_momo};
        for (int row : rows) {
            Intent intent = pick(tab, row).intent;
            // The started class is resolved from its name and narrowed to
            // AbstractAggregateActivity, so one `open` call serves every row.
            AbstractAggregateActivity flow = open(Class.forName(intent.getComponent().getClassName()).asSubclass(AbstractAggregateActivity.class), intent);
            assertFalse(flow.tv_title.getText().toString().isEmpty());
            assertTrue(flow.ll_steps.getChildCount() > 1);
        }
        // The credit-card guided flow has no row in this list and is opened directly.
        assertTrue(open(AggregateActivityCreditCard.class, new Intent(app, AggregateActivityCreditCard.class)).ll_steps.getChildCount() > 1);
    }

    @Test
    public void job45_nfcCardReadAndBoundToTheBarcode() throws Exception {
        // With NFC present and enabled, the easy-card row starts NFCActivityEasyCard. Without it
        // (job44), the same row starts AggregateActivityEasyCard.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        StandInServer.EinvUser user = bound(CODE);
        BarcodeFragment tab = carrierTab();
        Intent intent = pick(tab, R.id.rl_carrier_easy_card).intent;
        assertEquals(NFCActivityEasyCard.class.getName(), intent.getComponent().getClassName());

        ActivityController<NFCActivityEasyCard> controller = Robolectric.buildActivity(NFCActivityEasyCard.class, intent).setup();
        NFCActivityEasyCard nfc = controller.get();
        // Setup turned on foreground dispatch for this activity, so tags go to it.
        assertEquals(nfc, shadowOf(adapter).getEnabledActivity());
        // The phone hands the card to the foreground activity, which registered for it.
        byte[] id = {0x12, 0x34, 0x56, 0x78};
        // Builds a Tag through Tag's static createMockTag, called by reflection with this id and
        // no technologies.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]),
                ClassParameter.from(long.class, 0L));
        // Delivered as a new intent, the way a tag reaches a foreground-dispatch activity.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id));
        // The card number is what the screen derives from the tag id, and once read the mask is
        // hidden.
        assertEquals("2018915346", nfc.cardNumberText.getText().toString());
        assertEquals(View.INVISIBLE, nfc.maskLayout.getVisibility());

        nfc.nicknameInput.setText("通勤卡");
        nfc.aggregateButton.performClick();
        await(nfc::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(nfc).getResultCode());
        // The server records the read number as the new carrier's id.
        assertEquals("2018915346", user.carriers.get(0)[2]);

        // The same card again: the MOF refuses, and its message is shown.
        NFCActivityEasyCard again = Robolectric.buildActivity(NFCActivityEasyCard.class, intent).setup().get();
        // A second screen is given the same number directly, skipping the tag read.
        again.cardNumber = "2018915346";
        again.aggregateButton.performClick();
        await(() -> shown("此載具已歸戶") != null);
        // On refusal the screen stays open so the message can be read.
        assertFalse(again.isFinishing());
    }

    @Test
    public void job46_creditCardBoundAsCarrier() throws Exception {
        StandInServer.EinvUser user = bound(CODE);
        server.addBank("812", "台新國際商業銀行");
        BarcodeFragment tab = carrierTab();
        AddCreditCardActivity card = open(AddCreditCardActivity.class, pick(tab, R.id.rl_carrier_credit_card).intent);
        // The bank list loads from the server. Two entries means a first entry at index 0 plus the
        // one bank, shown as "code name".
        await(() -> card.bankAdapter.getCount() == 2);
        assertEquals("812 台新國際商業銀行", card.bankAdapter.getItem(1));

        card.cardNumberEdit.setText("4532015112830366");
        card.idEdit.setText("6789");
        card.birthEdit.setText("0131");
        card.cardNameEdit.setText("我的VISA");
        card.okButton.performClick();
        // Without a bank chosen, the form stops with a toast before any request.
        assertEquals("請選擇銀行代號", ShadowToast.getTextOfLatestToast());
        card.bankSpinner.setSelection(1);
        // Out of reach, the waiting dialog goes and the failure shows; the next try binds.
        String serverUrl = AppHelper.serverUrl;
        // A loopback port that refuses connections makes the request fail. The saved URL is
        // restored so the retry reaches the server.
        AppHelper.serverUrl = "http://127.0.0.1:1";
        card.okButton.performClick();
        // The waiting dialog must close on failure as well, not only on success.
        await(() -> !card.progressDialog.isShowing());
        assertEquals("網路連線異常，請稍後重新再試", ShadowToast.getTextOfLatestToast());
        AppHelper.serverUrl = serverUrl;
        card.okButton.performClick();
        await(card::isFinishing);
        assertEquals("信用卡歸戶成功", ShadowToast.getTextOfLatestToast());
        // The credit card is bound with type "EK0002" and the typed nickname.
        assertEquals("EK0002", user.carriers.get(0)[0]);
        assertEquals("我的VISA", user.carriers.get(0)[1]);
    }

    @Test
    public void job47_crossBorderCarrierRegisteredWithTheMailedCode() throws Exception {
        StandInServer.EinvUser user = bound(CODE);
        BarcodeFragment tab = carrierTab();
        AddOverseaECommerceActivity oversea = open(AddOverseaECommerceActivity.class, pick(tab, R.id.rl_carrier_foreign_commerce).intent);
        ((TextView) oversea.findViewById(R.id.et_email)).setText("buyer@example.com");
        // Real time must pass before the send button is accepted.
        pause(2100);
        oversea.findViewById(R.id.btn_password).performClick();
        // The dialog names the address the code was sent to.
        await(() -> shown("驗證信已寄至 buyer@example.com") != null);

        pause(2100);
        ((TextView) oversea.findViewById(R.id.et_name)).setText("海外購物");
        ((TextView) oversea.findViewById(R.id.et_password)).setText("pw-1");
        oversea.findViewById(R.id.btn_ok).performClick();
        await(() -> shown("成功") != null);
        // Registered as type "5G0001" with the email as its id.
        assertEquals("5G0001", user.carriers.get(0)[0]);
        assertEquals("buyer@example.com", user.carriers.get(0)[2]);
    }

    @Test
    public void job48_pxMartWebLinkingThenRefreshFindsTheMemberCarrier() throws Exception {
        bound(CODE);
        BarcodeFragment tab = carrierTab();
        AggregateActivityPXMarket px = open(AggregateActivityPXMarket.class, pick(tab, R.id.rl_carrier_pxmarket).intent);
        // The PX Mart screen opens a web page under the app's server URL.
        assertEquals(AppHelper.serverUrl + "/post/pxpay-ecard", shadowOf(px.webView).getLastLoadedUrl());

        server.bindCarrier(BARCODE, "BG0001", "全聯會員", "PX000123");
        View page = px.getWindow().getDecorView();
        finger(page, shownText(page, "重新整理"));
        await(() -> shown("全聯會員載具已成功導入載具管理頁面") != null);
        assertTrue(AppHelper.getStringPref(app, "key_jsonArray_carrier_list", "").contains("PX000123"));
        // Refreshed again, the member carrier is not added twice.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A second refresh must not duplicate the member carrier; the split count below checks
        // this, as in job43.
        finger(page, shownText(page, "重新整理"));
        await(() -> ShadowDialog.getShownDialogs().size() > dialogs);
        assertEquals(1, AppHelper.getStringPref(app, "key_jsonArray_carrier_list", "").split("PX000123", -1).length - 1);
        // The back button ends the screen with RESULT_OK.
        px.backButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(px).getResultCode());
    }

    @Test
    public void job50_moreOpensTheHelpSheetAndItsCarrierRowTheExplanation() {
        carrierTab();
        // The more button on ElectronicCarrierFragment shows a help sheet tagged "123"; its
        // carrier row opens EInvoiceDescViewController.
        main.findTab(ElectronicCarrierFragment.class).moreButton.performClick();
        idle();
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("123");
        sheet.getDialog().findViewById(R.id.rl_carrier).performClick();
        EInvoiceDescViewController desc = open(EInvoiceDescViewController.class, shadowOf(main).getNextStartedActivity());
        assertEquals("什麼是載具", desc.titleText.getText().toString());
        desc.backIcon.performClick();
        assertTrue(desc.isFinishing());
    }

    @Test
    public void job59_boundStartSyncsNewCarrierInvoicesAndShowsTheNotice() throws Exception {
        bound(CODE);
        // Today's date in yyyy/MM/dd form, the shape the server's invoice records use.
        String today = LocalDate.now().toString().replace('-', '/');
        server.addSeller("23456789", "全聯實業股份有限公司", 7);
        // Two detail lines: 199 for one item plus 60 × 2 for the other gives the stored total of
        // 319.
        server.addInvoice(BARCODE, "CD22222222", today, "5678", "23456789", "衛生紙,1,199", "雞蛋,2,60");
        carrierTab();
        // Syncing at start shows a summary counting one new invoice, along with the new-invoice
        // notice.
        await(() -> shown(" 共 1 張") != null);
        assertNotNull(shown("您有新發票進來囉～"));
        // The local store is keyed by invoice number and period, with the period taken from the
        // same date.
        Item stored = app.getClient().findByInvoice("CD22222222", StandInServer.periodOf(today));
        assertEquals("0000", stored.getRandom_num());
        assertEquals("319", stored.getMoney());
        assertTrue(stored.getJson_string().contains("\"details\""));

        // A foreground sync (no caller in this copy) that finds nothing new reports an empty
        // summary, and no busy alert.
        EInvoiceHelper helper = new EInvoiceHelper();
        // The helper is set up by hand with the context and store it needs before `startRequests`.
        helper.context = main;
        helper.store = app.getClient();
        HashMap<String, String> params = new HashMap<>();
        params.put("cardNo", BARCODE);
        params.put("cardPass", CODE);
        AtomicInteger summaries = new AtomicInteger();
        // Only the summary callback is counted; the wait ends at the first summary.
        helper.startRequests(main, params, EInvoiceHelper.EInvoiceDataMode.EInvoiceBarcode, new EInvoiceHelper.SyncCallback() {
            @Override
            public void onSyncComplete(boolean success) {
            }

            @Override
            public void onSyncSummary(int total, int successCount, int failCount, int totalPoint, int period0Count, int period1Count, int period2Count) {
                summaries.incrementAndGet();
            }
        });
        await(() -> summaries.get() > 0);
        // Drains anything posted after the summary, so a late busy alert would already be shown
        // before the assertNull.
        idle();
        assertNull(shown(app.getString(R.string.einvoice_err_busy)));
    }

    // ---- rules --------------------------------------------------------------------------------

    @Test
    public void brokersWrongCodeAtStartOffersTheRebindThatUnbindsOnTheCarrierTab() throws Exception {
        bound("9999");   // the MOF code was changed elsewhere
        BarcodeFragment tab = carrierTab();
        // The wrong-code message shown at start is the app's einvoice_err_919 string.
        String wrongCode = app.getString(R.string.einvoice_err_919);
        await(() -> shown(wrongCode) != null);
        Dialog rebind = shown(wrongCode);
        // Moving to tab 0 first shows that confirming the rebind brings the user back to tab 3.
        main.viewPager.setCurrentItem(0);
        tap(rebind, R.id.tv_right);
        // Two confirmations, in the wrong-code dialog and then the rebind dialog, unbind the
        // barcode.
        tap(ShadowDialog.getLatestDialog(), R.id.tv_right);
        assertFalse(UserSession.isBound(app));
        assertEquals(3, main.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, tab.noBindLayout.getVisibility());
    }

    @Test
    public void creditCardTypesComeFromTheLeadingDigits() {
        assertEquals(CarrierHelper.CREDIT_CARD_TYPE.VISA, CarrierHelper.detectCardType("4532015112830366"));
        // 5105… is MASTER but 5605… is OTHER, and 3528… is JCB while 3527… is OTHER. Short input,
        // dashed input and null all give OTHER.
        assertEquals(CarrierHelper.CREDIT_CARD_TYPE.MASTER, CarrierHelper.detectCardType("5105105105105100"));
        assertEquals(CarrierHelper.CREDIT_CARD_TYPE.OTHER, CarrierHelper.detectCardType("5605105105105100"));
        assertEquals(CarrierHelper.CREDIT_CARD_TYPE.JCB, CarrierHelper.detectCardType("3528000000000007"));
        assertEquals(CarrierHelper.CREDIT_CARD_TYPE.OTHER, CarrierHelper.detectCardType("3527990000000000"));
        assertEquals(CarrierHelper.CREDIT_CARD_TYPE.OTHER, CarrierHelper.detectCardType("45320"));
        assertEquals(CarrierHelper.CREDIT_CARD_TYPE.OTHER, CarrierHelper.detectCardType("4532-0151-1283-0366"));
        assertEquals(CarrierHelper.CREDIT_CARD_TYPE.OTHER, CarrierHelper.detectCardType(null));
        // A bound credit card's row shows its brand.
        CarrierItem card = new CarrierItem();
        card.setCarrierName("卡");
        card.setCarrierId("3528000000000007");
        card.setCarrierType("EK0002");
        // A row for type "EK0002" picks its cover from the card number's brand: a JCB number gives
        // R.drawable.img_jbc_card.
        assertEquals(R.drawable.img_jbc_card, card.getCarrierCoverResId(false));
    }

    @Test
    public void carrierQueryIsSignedWithTheAppKeyAndRefusedUnderAnother() throws Exception {
        bound(CODE);
        server.bindCarrier(BARCODE, "1K0001", "悠遊卡", "1234567890123456");
        // The server checks signatures against this key, so the app's signed carrier query is
        // refused.
        server.apiKey = "ANOTHER_KEY";
        BarcodeFragment tab = carrierTab();
        // A real sleep gives the background request time to finish before the looper is drained.
        Thread.sleep(1000);
        idle();
        assertTrue(BarcodeFragment.carrierList.isEmpty());
        assertEquals(View.VISIBLE, tab.noCardLayout.getVisibility());

        server.apiKey = "YOUR_API_KEY";
        main.viewPager.setCurrentItem(0);
        // Leaving the tab and coming back starts a new fetch, which now succeeds under the
        // restored key.
        main.viewPager.setCurrentItem(3);
        await(() -> BarcodeFragment.carrierList.size() == 1);
        assertEquals(View.GONE, tab.noCardLayout.getVisibility());
    }

    @Test
    public void loveCodeSearchMatchesCodeOrNameAndKeepsStarredFirst() throws Exception {
        AppHelper.putStringPref(app, "love_code_favorite_array", "[{\"fullName\":\"財團法人流浪動物關懷基金會\",\"code\":\"8585\"}]");
        LoveCodeActivity love = open(LoveCodeActivity.class, new Intent(app, LoveCodeActivity.class));
        // With one favourite, the list opens with it selected at index 1 and its section boundary
        // at position 2.
        assertEquals(2, love.adapter.getSectionPosition());
        assertTrue(love.codeList.get(1).selected);

        love.searchView.setIconified(false);
        // A query with a leading space still matches codes containing "85". The favourite stays at
        // index 1, followed by the "add more" entry.
        love.searchView.setQuery(" 85", false);
        // Filtering swaps in a new list object, so identity with `codeList` shows whether a filter
        // is active.
        await(() -> love.adapter.getItems() != love.codeList);
        List<KeyPair> found = love.adapter.getItems();
        assertEquals(3, found.size());
        assertEquals("8585", found.get(1).first);
        assertEquals("\n新增更多愛心條碼", found.get(2).second);

        love.searchView.setQuery("兒童", false);
        await(() -> love.adapter.getItems().size() == 3 && "3377".equals(love.adapter.getItems().get(2).first));

        love.searchView.setQuery("", false);
        // Clearing the query restores the original `codeList` instance.
        await(() -> love.adapter.getItems() == love.codeList);
    }

    @Test
    public void registerModeSendsTheSmsCodeAndAKnownMobileIsOfferedTheBindMode() throws Exception {
        // The server's light value "4" changes the status line, which then ends in "中斷".
        server.mofLight = "4";
        String uuid = AppHelper.getDeviceUuid(app);
        Intent register = new Intent(app, EBarcodeRegisterAndBindActivity.class).putExtra("type", 1);
        EBarcodeRegisterAndBindActivity screen = open(EBarcodeRegisterAndBindActivity.class, register);
        await(() -> server.captchas.containsKey(uuid) && screen.statusTextView.getText().toString().endsWith("中斷"));
        // In register mode the top field takes the email and the bottom the mobile; bind mode
        // takes the mobile and the code.
        screen.topInput.setText("new@example.com");
        screen.bottomInput.setText("0987654321");
        screen.captchaInput.setText(server.captchas.get(uuid));
        screen.okButton.performClick();
        // A valid submit moves the screen to MODE_VERIFY_CODE with a fresh captcha issued.
        await(() -> screen.step == screen.MODE_VERIFY_CODE && server.captchas.containsKey(uuid));
        // The only user the server holds in this test is the one just registered.
        StandInServer.EinvUser user = server.einvUsers.values().iterator().next();

        // Picks whichever six-digit code is not the real one, so the first try is always wrong.
        screen.bottomInput.setText("000000".equals(user.verifyCode) ? "111111" : "000000");
        screen.captchaInput.setText(server.captchas.get(uuid));
        screen.okButton.performClick();
        await(() -> shown("簡訊驗證碼錯誤，請重新輸入") != null && server.captchas.containsKey(uuid));
        screen.bottomInput.setText(user.verifyCode);
        screen.captchaInput.setText(server.captchas.get(uuid));
        screen.okButton.performClick();
        await(() -> "綁定成功".equals(ShadowToast.getTextOfLatestToast()));
        // Lets 300 ms pass so the screen's close after the success toast runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(screen.isFinishing());
        assertEquals(user.barcode, UserSession.getBarcode(app));
        assertTrue(UserSession.isBound(app));

        // Registering a mobile the MOF already knows offers to bind it instead.
        EBarcodeRegisterAndBindActivity again = open(EBarcodeRegisterAndBindActivity.class, register);
        await(() -> server.captchas.containsKey(uuid));
        again.topInput.setText("other@example.com");
        again.bottomInput.setText("0987654321");
        again.captchaInput.setText(server.captchas.get(uuid));
        again.okButton.performClick();
        await(() -> shown("此手機號碼已註冊，請改用綁定") != null);
        ((android.app.AlertDialog) shown("此手機號碼已註冊")).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(again.MODE_BIND, again.step);
        assertEquals("0987654321", again.topInput.getText().toString());
    }
}
