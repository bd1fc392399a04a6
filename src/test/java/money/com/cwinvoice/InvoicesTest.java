/*
 * Drives the my-invoices tab of MainActivity on Robolectric. Each test seeds rows straight through
 * the InvoiceDao and places prize numbers in preferences, in CloudPrizeHelper or on the server
 * fixture. It then starts MainActivity and steps back to a period with openPeriod. Assertions read
 * view text, stored row fields, toasts and dialogs. Background work is waited out with idle,
 * idleUntil or waitFor, the last of which also moves the main looper's clock so delayed posts
 * fire. Both period fields come from today's date, so the concrete periods each test uses move
 * with the clock.
 */
package money.com.cwinvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feature.AutoCheckDialog;
import app.invoice.task.InvoiceDao;
import app.invoice.task.InvoiceLoadTask;
import app.prefs.AppHelper;
import app.prefs.AppUtil;
import app.prefs.StringCipher;
import money.com.cwinvoice.activity.InvoiceDetail2Activity;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.SearchActivity;
import money.com.cwinvoice.base.FullyLinearLayoutManager;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.fragment.InvoiceListFragment;
import money.com.cwinvoice.fragment.MyInvoiceFragment;
import money.com.cwinvoice.helper.CloudPrizeHelper;

/** The my-invoices tab (tab 1 of MainActivity), jobs 26-31 and 33. */
public class InvoicesTest extends AppTestBase {

    /** The last drawn period, still open for claims. */
    private final String drawn = AppUtil.getPreviousPeriod();
    /**
     * The period that holds today; a tap on the tab's period text returns to it, as job26 checks.
     */
    private final String current = AppUtil.getCurrentPeriod();

    /**
     * Every helper and assertion goes through the application's InvoiceDao, so the rows seeded
     * here are the ones the screens load.
     */
    private InvoiceDao dao() {
        return app.getClient();
    }

    /** A stored invoice dated the 5th of the period's closing month. */
    private Item row(String invNum, String period, String random, String money, String seller) {
        // Type "0" is the starting value; later tests assert that ranking rewrites it. A random
        // code of "0000" also gets a carrier type, and the carrier screens and prize checks below
        // are driven by such rows.
        Item item = new Item();
        item.setInvoice(invNum);
        item.setPeriod(period);
        // For period 11504, gregorian gives 202604, so the stored date is 20260405.
        item.setDate(gregorian(period) + "05");
        item.setRandom_num(random);
        item.setMoney(money);
        item.setSellerName(seller);
        item.setType("0");
        if (random.equals("0000")) {
            item.setCarrierType("3J0002");
        }
        dao().insertIfAbsent(item);
        return item;
    }

    private static String gregorian(String period) {
        // The first three digits are the ROC year: plus 1911 gives the Gregorian year, and the
        // month digits are kept, e.g. 11504 becomes 202604.
        return (Integer.parseInt(period.substring(0, 3)) + 1911) + period.substring(3);
    }

    private static void advance(long ms) {
        // Runs due main-looper tasks while moving its clock forward by ms, so postDelayed work
        // inside that window fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like idleUntil, with the main looper's clock moving along, for the app's delayed posts. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 800 rounds of 25 ms, about 20 s of both wall and looper time; on timeout it
        // returns without error and leaves the next assertion to fail.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            advance(25);
        }
    }

    /** Tab 1, moved back with the left arrow until it shows the given period. */
    private MyInvoiceFragment openPeriod(MainActivity main, String period) {
        main.viewPager.setCurrentItem(1);
        idle();
        MyInvoiceFragment tab = main.findTab(MyInvoiceFragment.class);
        // Only the left arrow is pressed, so the period must be the current one or earlier; a
        // later period never matches and the loop never ends.
        while (!period.equals(tab.period)) {
            tab.leftArrow.performClick();
            idle();
        }
        // Lets the list's short delayed posts run after the last period change.
        advance(100);
        return tab;
    }

    private static InvoiceListFragment list(MyInvoiceFragment tab) {
        // The tab's first child fragment is taken to be the invoice list.
        return (InvoiceListFragment) tab.fragments.get(0);
    }

    private static View rowView(InvoiceListFragment list, String invNum) {
        // An exact 720x1280 layout makes RecyclerView create and bind its holders; without it
        // findViewHolderForAdapterPosition has no holder to return.
        list.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.recyclerView.layout(0, 0, 720, 1280);
        // Rows are matched by invoice number against the adapter's items, so the position found
        // follows the list's current order.
        for (int i = 0; i < list.invoiceAdapter.getItemCount(); i++) {
            if (list.invoiceAdapter.getItems().get(i).getInvoice().equals(invNum)) {
                return list.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(invNum + " not listed");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void login(String token) {
        // Login state and access token are written straight into preferences, so no sign-in screen
        // runs.
        AppHelper.putBooleanPref(app, "LoginState", true);
        AppHelper.putStringPref(app, "keyCWC_access_token", StringCipher.encryptAes("", token));
    }

    /** 育樂 chosen in the detail's category picker; the row and the icon text change once the server takes it. */
    private void chooseBookCategory(InvoiceDetail2Activity detail, String invNum) throws InterruptedException {
        // Opens the picker, picks the book option and confirms; the wait below watches the stored
        // category reach 5, which is only written once the server accepts the change.
        detail.categoryLayout.performClick();
        Dialog categories = ShadowDialog.getLatestDialog();
        categories.findViewById(R.id.rl_book).performClick();
        categories.findViewById(R.id.tv_yes).performClick();
        idleUntil(() -> dao().findByInvoice(invNum, drawn).getCategory() == 5);
        assertEquals("育樂", detail.categoryText.getText().toString());
    }

    /** The sync card, then the carrier invoice load it schedules once the numbers are in (the scan tab's own notice may come first). */
    private static void sync(InvoiceListFragment list) throws InterruptedException {
        // Reset first, so a toast from an earlier sync cannot end the wait.
        ShadowToast.reset();
        list.syncCard.performClick();
        // Either the up-to-date toast or the timeout toast ends this first wait; the later wait on
        // the refresh spinner covers the carrier load scheduled after it.
        waitFor(() -> ShadowToast.showedToast("已是最新狀態！") || ShadowToast.showedToast("連線逾時，請稍後再試！"));
        advance(300);
        waitFor(() -> !list.swipeRefresh.isRefreshing());
    }

    /** What one carrier invoice load tells its listener, call by call. */
    private static List<Boolean> loadResults(MainActivity main) throws InterruptedException {
        List<Boolean> results = new ArrayList<>();
        InvoiceLoadTask load = new InvoiceLoadTask(main);
        // Each listener call adds its ok flag, so an expected List.of(false) asserts exactly one
        // call and that it failed.
        load.setListener((ok, count) -> results.add(ok));
        load.execute();
        idleUntil(() -> load.getStatus() == AsyncTask.Status.FINISHED);
        return results;
    }

    /** The cloud re-check button, tapped past its five-second guard (kept on the wall clock). */
    private Dialog recheck(MyInvoiceFragment tab) throws InterruptedException {
        // Sleeps the real thread for more than 5 s, so every call adds that much to the run time;
        // the main looper does not move during the sleep.
        Thread.sleep(5100);
        tab.recheckLayout.performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void job26_periodListShowsTotalsAndWinnings() {
        // Three rows in the drawn period: 120 + 80 + 100 gives the total of 300 asserted below.
        row("AB12345678", drawn, "1234", "120", "統一超商");
        row("CD87654321", drawn, "5678", "80", "全聯");
        row("EF00000800", drawn, "0000", "100", "全家");
        // The special prize number matches AB12345678 (2,000,000); the cloud's 800 list holds EF00000800.
        AppHelper.putStringPref(app, drawn, "11111111 12345678 22222222 33333333 44444444 123");
        // Cloud lists are addressed by a key of the form cloud:<period>_<amount>.
        CloudPrizeHelper.getInstance().savePrize(app, "cloud:" + drawn + "_800", "EF00000800");
        MainActivity main = startMain();
        MyInvoiceFragment tab = openPeriod(main, drawn);
        View list = list(tab).getView();
        assertEquals(tab.formatPeriod(tab.year, tab.month), text(tab.getView(), R.id.tv_my_invoice_period));
        assertEquals("消費總金額(共3張發票)", text(list, R.id.tv_total_count));
        assertEquals("300", text(list, R.id.tv_total_price));
        // 2,000,000 for the special prize plus 800 from the cloud list gives 2,000,800.
        assertEquals("共2,000,800元", text(list, R.id.tv_bottom));
        // Opening the period rewrote the stored types from "0", so ranking reaches the database
        // and not only the view.
        assertEquals("7", dao().findByInvoice("AB12345678", drawn).getType());
        assertEquals("15", dao().findByInvoice("EF00000800", drawn).getType());
        assertEquals("特獎", text(rowView(list(tab), "AB12345678"), R.id.tv_result));

        // The next period holds nothing; a tap on the period text goes back to the current one.
        tab.rightArrow.performClick();
        idle();
        // The same list fragment serves the next period, so the view reference taken earlier shows
        // the new totals.
        assertEquals("消費總金額(共0張發票)", text(list, R.id.tv_total_count));
        tab.periodText.performClick();
        idle();
        assertEquals(current, tab.period);
    }

    @Test
    public void job27_syncCardStoresCarrierInvoicesAndPrizeNumbers() throws Exception {
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // Only invoices on the bound barcode /ABC1234 are fetched; EF44444444 sits on /XYZ9999 and
        // must stay out of the count.
        server.addEinvUser("0912345678", "a@example.com", "/ABC1234", "1234");
        server.addSeller("23456789", "全聯實業股份有限公司", 7);
        server.addInvoice("/ABC1234", "CD22222222", today, "5678", "23456789", "衛生紙,1,199");
        server.addInvoice("/ABC1234", "CD33333333", today, "5678", "23456789", "雞蛋,2,60");
        server.addInvoice("/XYZ9999", "EF44444444", today, "5678", "23456789", "牛奶,1,50");
        server.setPrizeNumbers(drawn, "12345678", new String[]{"87654321"}, new String[]{"11111111"}, new String[]{"456"});
        MainActivity main = startMain();
        AppHelper.putBooleanPref(app, "isBind", true);
        AppHelper.putStringPref(app, "barcode", "/ABC1234");
        AppHelper.putStringPref(app, "verifycode", "1234");
        InvoiceListFragment list = list(openPeriod(main, current));

        sync(list);
        assertTrue(ShadowToast.showedToast("已是最新狀態！"));
        // The stored prize string is the numbers given to setPrizeNumbers, joined by spaces in
        // argument order.
        assertEquals("12345678 87654321 11111111 456", AppHelper.getStringPref(app, drawn, ""));
        Item stored = dao().findByInvoice("CD22222222", current);
        // Carrier invoices are stored with random code 0000, the fetched amount and the barcode as
        // carrier id.
        assertEquals("0000", stored.getRandom_num());
        assertEquals("199", stored.getMoney());
        assertEquals("/ABC1234", stored.getCarrierId2());
        assertEquals("消費總金額(共2張發票)", text(list.getView(), R.id.tv_total_count));
        // 319 = 199 for CD22222222 plus 2 x 60 = 120 for CD33333333; the other barcode's 50 is
        // left out.
        assertEquals("319", text(list.getView(), R.id.tv_total_price));

        // A second sync finds nothing new.
        sync(list);
        assertTrue(ShadowToast.showedToast("已是最新狀態！"));
        // Still two rows: invoices fetched again are not added twice.
        assertEquals(2, dao().listByPeriodRaw(current).size());

        // A wrong verify code: MOF answers 919, nothing is stored.
        AppHelper.putStringPref(app, "verifycode", "9999");
        server.addInvoice("/ABC1234", "CD55555555", today, "5678", "23456789", "麵包,1,40");
        sync(list);
        // CD55555555 is on the server, but the refused fetch stores nothing, so the count stays at
        // 2.
        assertEquals(2, dao().listByPeriodRaw(current).size());
        // The load tells of the refusal once, as a failure; so too of a reply it cannot read.
        assertEquals(List.of(false), loadResults(main));
        // An unreachable server address makes the load fail as well, again with exactly one false.
        AppHelper.serverUrl = "http://127.0.0.1:1";
        assertEquals(List.of(false), loadResults(main));
    }

    @Test
    public void job28_detailShowsMofItemsChangesCategoryAndDeletes() throws Exception {
        // Category changes go to the server with this token; the fixture records them under the
        // account tk-detail.
        login("tk-detail");
        server.addSeller("12345678", "統一超商股份有限公司", 1);
        String date = gregorian(drawn) + "05";
        server.addInvoice(null, "AB11111111", date.substring(0, 4) + "/" + date.substring(4, 6) + "/05", "1234", "12345678",
                "鮮奶,2,45", "御飯糰,1,35");
        // The seller name is empty and the seller number is set afterwards, so the name shown in
        // the detail must come from the server's record for 12345678.
        Item paper = row("AB11111111", drawn, "1234", "125", "");
        paper.setSellerBan("12345678");
        dao().updateItem(paper);
        row("CD87654321", drawn, "5678", "80", "全聯");
        MainActivity main = startMain();
        InvoiceListFragment list = list(openPeriod(main, drawn));

        rowView(list, "AB11111111").performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The detail is started for a result with request code 333; the same intent is handed back
        // below through receiveResult.
        assertEquals(333, started.requestCode);
        // Robolectric records the started activity without launching it, so the detail is built
        // from the captured intent.
        InvoiceDetail2Activity detail = Robolectric.buildActivity(InvoiceDetail2Activity.class, started.intent).setup().get();
        idleUntil(() -> detail.detailItems.size() == 2);
        assertEquals("鮮奶", detail.detailItems.get(0).key);
        assertEquals("2", detail.detailItems.get(0).value);
        // The note is the line amount: 2 x 45 = 90.
        assertEquals("90", detail.detailItems.get(0).note);
        assertEquals("統一超商股份有限公司", detail.sellerText.getText().toString());
        // The fetched line items are cached in the row's JSON.
        assertTrue(dao().findByInvoice("AB11111111", drawn).getJson_string().contains("御飯糰"));

        // Category: the server takes it and learns it for the seller.
        chooseBookCategory(detail, "AB11111111");
        assertEquals(Integer.valueOf(5), server.account("tk-detail").banList.get("12345678"));

        // Delete: confirmed, the screen closes with RESULT_OK and the list reloads on return.
        detail.deleteText.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("發票刪除成功"));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertFalse(dao().existsByKey("AB11111111", drawn));
        // Hands the detail's RESULT_OK back to MainActivity, which reloads the list; only
        // CD87654321 remains, hence one row.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, list.invoiceAdapter.getItemCount());
    }

    @Test
    public void job28_detailOfTypedAndStoredInvoicesNeedsNoQueryAndTypedTakesACategory() throws Exception {
        // Random code **** marks a typed paper invoice: the detail queries nothing for it and
        // lists its remark as the line item.
        Item typed = row("AB00000001", drawn, "****", "50", "");
        typed.setRemark("早餐");
        dao().updateItem(typed);
        Item carrier = row("CD00000002", drawn, "0000", "70", "全聯");
        // A carrier row whose JSON is already stored, so the detail reads seller and items from it
        // without a query.
        carrier.setJson_string("{\"invoiceTime\":\"10:00:00\",\"sellerName\":\"全聯福利中心\",\"details\":"
                + "[{\"amount\":\"70\",\"description\":\"雞蛋\",\"unitPrice\":\"35\",\"quantity\":\"2\"}]}");
        dao().updateItem(carrier);
        MainActivity main = startMain();
        InvoiceListFragment list = list(openPeriod(main, drawn));

        rowView(list, "AB00000001").performClick();
        InvoiceDetail2Activity detail = Robolectric.buildActivity(InvoiceDetail2Activity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("自訂輸入傳統發票", detail.sellerText.getText().toString());
        assertEquals("早餐", detail.detailItems.get(0).key);
        assertEquals("傳統。隨機碼:****", detail.carrierText.getText().toString());
        View typedScreen = detail.getWindow().getDecorView();
        assertNull(shownText(typedScreen, "已驗證"));
        assertNull(shownText(typedScreen, "驗證中"));
        // With no seller number the category is still taken.
        login("tk-typed");
        chooseBookCategory(detail, "AB00000001");

        rowView(list, "CD00000002").performClick();
        InvoiceDetail2Activity stored = Robolectric.buildActivity(InvoiceDetail2Activity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("全聯福利中心", stored.sellerText.getText().toString());
        assertEquals("雞蛋", stored.detailItems.get(0).key);
        assertNotNull(shownText(stored.getWindow().getDecorView(), "已驗證"));
        assertNull(shownText(stored.getWindow().getDecorView(), "驗證中"));
        // Opening the stored invoice sets its new flag to 0.
        assertEquals(0, dao().findByInvoice("CD00000002", drawn).getIsNew());
    }

    @Test
    public void job29_longPressTypedInvoiceEditsRemarkAndDeletes() {
        Item typed = row("AB00000001", drawn, "****", "50", "");
        typed.setRemark("早餐");
        typed.setDate(gregorian(drawn) + "07"); // listed first
        dao().updateItem(typed);
        row("CD00000002", drawn, "1234", "70", "全聯");
        MainActivity main = startMain();
        InvoiceListFragment list = list(openPeriod(main, drawn));

        // Only a typed paper invoice takes the long press.
        assertFalse(rowView(list, "CD00000002").performLongClick());
        assertTrue(rowView(list, "AB00000001").performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit_remark).performClick();
        // Lets the 300 ms of delayed work run, so the remark dialog is the latest dialog when
        // fetched.
        advance(300);
        Dialog remark = ShadowDialog.getLatestDialog();
        assertEquals("早餐", ((EditText) remark.findViewById(R.id.edit_remark)).getText().toString());
        ((EditText) remark.findViewById(R.id.edit_remark)).setText("午餐");
        remark.findViewById(R.id.tv_confirm).performClick();
        // Confirm writes the new remark straight to the stored row.
        assertEquals("午餐", dao().findByInvoice("AB00000001", drawn).getRemark());

        assertTrue(rowView(list, "AB00000001").performLongClick());
        // While the dialog is open, a sync stores a newer invoice, listed first, and reloads the list.
        Item newer = new Item();
        newer.setInvoice("EF00000003");
        newer.setPeriod(drawn);
        newer.setDate(gregorian(drawn) + "08");
        newer.setRandom_num("0000");
        newer.setMoney("30");
        newer.setType("10"); // not drawn for this list yet, as the others
        dao().insertIfAbsent(newer);
        // The reload moves every row one place down while the long-press dialog is still open.
        list.loadInvoices(list.year, list.period);
        // Delete must remove AB00000001, the invoice that was pressed, and not EF00000003, which
        // now sits at its old position.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        assertFalse(dao().existsByKey("AB00000001", drawn));
        assertTrue(dao().existsByKey("EF00000003", drawn));
        assertEquals("消費總金額(共2張發票)", text(list.getView(), R.id.tv_total_count));
        // The remaining rows are 70 + 30 = 100.
        assertEquals("100", text(list.getView(), R.id.tv_total_price));
    }

    @Test
    public void job30_searchFiltersThePeriodBySeller() throws Exception {
        row("AB00000001", drawn, "1234", "50", "統一超商");
        // Its line items name the seller too: it is listed once.
        row("CD00000002", drawn, "5678", "70", "全聯福利中心");
        dao().updateJson("CD00000002", drawn, "{\"details\":[{\"description\":\"全聯衛生紙\"}]}");
        // Same seller but in the current period; search covers only the opened period, so this row
        // never appears.
        row("EF00000003", current, "5678", "90", "全聯福利中心");
        MainActivity main = startMain();
        MyInvoiceFragment tab = openPeriod(main, drawn);

        tab.searchIcon.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(tab.month, intent.getIntExtra("month", 0));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // With no query the period's two rows are listed.
        assertEquals(2, search.adapter.getItemCount());
        search.searchView.setQuery("全聯", false);
        // The filtered list appears only after the looper runs, hence the wait.
        idleUntil(() -> search.adapter.getItemCount() == 1);
        assertEquals(1, search.adapter.getItemCount());
        // AB00000001 drops out; CD00000002 matches on both seller and line item but is listed
        // once.
        assertEquals("CD00000002", search.adapter.getItems().get(0).getInvoice());
        search.searchView.setQuery("", false);
        idleUntil(() -> search.adapter.getItemCount() == 2);
    }

    @Test
    public void job31_recheckDownloadsCloudPrizeNumbers() throws Exception {
        row("XY00000001", drawn, "0000", "100", "全聯");
        row("XY00000002", drawn, "0000", "60", "全聯");
        // One invoice per cloud list; only XY00000001, in the 2,000 list, is among this period's
        // rows.
        server.addCloudPrize(drawn, "1000000", "ZZ00000009");
        server.addCloudPrize(drawn, "2000", "XY00000001");
        server.addCloudPrize(drawn, "800", "ZZ00000008");
        server.addCloudPrize(drawn, "500", "ZZ00000005");
        // The period's regular numbers, as the carrier sync stores them; none of them wins here.
        AppHelper.putStringPref(app, drawn, "12345678 87654321 11111111 456");
        MainActivity main = startMain();
        MyInvoiceFragment tab = openPeriod(main, drawn);

        Dialog dialog = recheck(tab);
        assertEquals(AppUtil.toMonthRange(drawn).replace("年", "年 "), text(dialog, R.id.tv_title));
        assertEquals("下載獎號", text(dialog, R.id.tv_option_1));
        dialog.findViewById(R.id.ll_option_1).performClick();
        // The download is complete once every cloud list for the period is stored.
        idleUntil(() -> CloudPrizeHelper.getInstance().hasAllPrizes(app, drawn));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("發票中獎號碼下載完成，請點擊進行 補開獎。"));
        // The 2,000 list is read back as the KILO kind.
        assertEquals("XY00000001", CloudPrizeHelper.getInstance().getPrizeText(app, drawn, CloudPrizeHelper.PrizeListKind.KILO));

        // The list ranks the cloud winner (2,000) once it reloads.
        tab.rightArrow.performClick();
        tab.leftArrow.performClick();
        idle();
        assertEquals("共2,000元", text(list(tab).getView(), R.id.tv_bottom));
        assertEquals("雲端2000元", text(rowView(list(tab), "XY00000001"), R.id.tv_result));

        // With all numbers here the dialog offers the check itself.
        assertEquals("開始對獎", text(recheck(tab), R.id.tv_option_1));
    }

    @Test
    public void job31_recheckTellsWhyThereIsNothingToCheck() throws Exception {
        MainActivity main = startMain();
        MyInvoiceFragment tab = openPeriod(main, drawn);
        // With no rows in the period the dialog gives the zero count as its message.
        assertEquals("本期發票數量為 0", text(recheck(tab), R.id.tv_msg));
        row("XY00000001", current, "0000", "100", "全聯");
        // Back to the current period, which holds an invoice but has no cloud draw yet.
        tab.periodText.performClick();
        assertEquals("雲端獎尚未開獎", text(recheck(tab), R.id.tv_msg));
        // Three periods back from drawn, six months earlier, outside the claim window.
        String expired = AppUtil.getPreviousPeriodKey(AppUtil.getPreviousPeriodKey(AppUtil.getPreviousPeriodKey(drawn)));
        row("XY00000002", expired, "0000", "100", "全聯");
        while (!expired.equals(tab.period)) {
            tab.leftArrow.performClick();
        }
        assertEquals("已過領獎期限", text(recheck(tab), R.id.tv_msg));
    }

    @Test
    public void job33_syncOfNewDrawsChecksThePeriodWithInvoicesOnce() throws Exception {
        // Both periods are drawn; only the earlier one holds an invoice to check.
        String earlier = AppUtil.getPreviousPeriodKey(drawn);
        // A carrier row in the earlier period; its number 11111111 equals that period's third
        // number, so the check finds one winner.
        row("AB11111111", earlier, "0000", "100", "統一超商");
        server.setPrizeNumbers(drawn, "12345678", new String[]{"87654321"}, new String[]{"22222222"}, new String[]{"789"});
        server.setPrizeNumbers(earlier, "12345678", new String[]{"87654321"}, new String[]{"11111111"}, new String[]{"456"});
        MainActivity main = startMain();
        InvoiceListFragment list = list(openPeriod(main, current));
        sync(list);
        // The result dialog is recognised by its third description line.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_description_third) != null);
        assertEquals("您一共掃了 1 張發票", text(ShadowDialog.getLatestDialog(), R.id.tv_description_second));
        assertEquals("共對中 1 張發票(第1張)", text(ShadowDialog.getLatestDialog(), R.id.tv_description_third));
        // The check rewrites the row's type from "0" to "1".
        assertEquals("1", dao().findByInvoice("AB11111111", earlier).getType());
        // The default is true, so this passes only if the app stored false.
        assertFalse(AppHelper.getBooleanPref(app, "shouldCheckPrize", true));

        // The numbers are stored now: the next sync checks nothing.
        long checks = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.tv_type) != null).count();
        sync(list);
        // 3.5 s of looper time, so any delayed check would have appeared.
        advance(3500);
        assertEquals(checks, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.tv_type) != null).count());
    }

    @Test
    public void job33_prizeCheckFetchesNumbersRanksAndShares() throws Exception {
        // AB11111111 matches the regular number 11111111, XY00000001 is in the cloud 2,000 list,
        // and CD00000000 matches nothing.
        row("AB11111111", drawn, "0000", "100", "統一超商");
        row("XY00000001", drawn, "0000", "60", "全聯");
        row("CD00000000", drawn, "0000", "30", "全聯");
        server.setPrizeNumbers(drawn, "12345678", new String[]{"87654321"}, new String[]{"11111111"}, new String[]{"456"});
        CloudPrizeHelper cloud = CloudPrizeHelper.getInstance();
        // The cloud lists are stored beforehand, so the check fetches only the regular numbers
        // from the server.
        cloud.savePrize(app, "cloud:" + drawn + "_1000000", "ZZ00000009");
        cloud.savePrize(app, "cloud:" + drawn + "_2000", "XY00000001");
        cloud.savePrize(app, "cloud:" + drawn + "_800", "ZZ00000008");
        cloud.savePrize(app, "cloud:" + drawn + "_500", "ZZ00000005");
        // Signed out here, so sharing later depends only on the token set below.
        AccessToken.setCurrentAccessToken(null);
        MainActivity main = startMain();
        MyInvoiceFragment tab = openPeriod(main, drawn);

        recheck(tab).findViewById(R.id.ll_option_1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_description_third) != null);
        // The e-invoice check, then the cloud-exclusive check, each closed before the next.
        List<String> checks = new ArrayList<>();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.tv_type) != null) {
                checks.add(text(shown, R.id.tv_type) + " " + text(shown, R.id.tv_description_second));
                // Each check dialog must already be closed by the time the result is shown.
                assertFalse(shown.isShowing());
            }
        }
        assertEquals(Arrays.asList("電子發票對獎中 共掃3張", "加開專屬獎 對獎中 共掃3張"), checks);
        // The numbers came from the prize host and the rows were ranked.
        assertEquals("12345678 87654321 11111111 456", AppHelper.getStringPref(app, drawn, ""));
        assertEquals("1", dao().findByInvoice("AB11111111", drawn).getType());
        assertEquals("12", dao().findByInvoice("XY00000001", drawn).getType());
        assertEquals("0", dao().findByInvoice("CD00000000", drawn).getType());
        Dialog result = ShadowDialog.getLatestDialog();
        // Two winners give two result dialogs, shown one after another and numbered.
        assertEquals("共對中 2 張發票(第1張)", text(result, R.id.tv_description_third));
        assertEquals("您一共掃了 3 張發票", text(result, R.id.tv_description_second));

        // Share through the signed-in Facebook stand-in: the period is marked as shared.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-1", Collections.emptyList()));
        View first = result.getWindow().getDecorView();
        finger(first, shownText(first, "分享"));
        assertTrue(AppHelper.getBooleanPref(app, "hadSharedPhoto" + drawn, false));
        AccessToken.setCurrentAccessToken(null);

        // Each result closes with a finger on its key's word 關閉.
        finger(first, shownText(first, "關閉"));
        waitFor(() -> ShadowDialog.getLatestDialog() != result);
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("共對中 2 張發票(第2張)", text(second, R.id.tv_description_third));
        View next = second.getWindow().getDecorView();
        finger(next, shownText(next, "關閉"));
        idle();
        // 202,000 = 200,000 for AB11111111 plus 2,000 for XY00000001.
        assertEquals("共202,000元", text(list(tab).getView(), R.id.tv_bottom));
    }

    @Test
    public void job33_scanningUpdateClosesTheScanningDialogItFollows() {
        // The third argument is null; only the sequence of scanning dialogs is exercised.
        AutoCheckDialog check = new AutoCheckDialog(startMain(), drawn, null);
        check.showEInvoiceScanning(3);
        Dialog first = check.dialog;
        check.showScanningProgress(4);
        // The progress update replaces the earlier scanning dialog instead of stacking on it.
        assertFalse(first.isShowing());
        assertEquals("共掃4張", text(check.dialog, R.id.tv_description_second));
        assertTrue(check.dialog.isShowing());
    }

    @Test
    public void periodArithmetic() {
        // A period is the ROC year plus the even closing month, so one step after 11512 wraps to
        // 11602.
        assertEquals("11602", AppUtil.getNextPeriod("11512"));
        assertEquals("11506", AppUtil.getNextPeriod("11504"));
        assertEquals("11512", AppUtil.getPreviousPeriodKey("11602"));
        // 20261105: 2026 - 1911 = 115, and November falls in the period closing in month 12.
        assertEquals("11512", AppUtil.rocToPeriod("20261105"));
        // January 2026 belongs to the period closing in February, 11502.
        assertEquals("11502", AppUtil.rocToPeriod("20260131"));
        // An odd month is moved up to its period's even month.
        assertEquals("11512", AppUtil.formatPeriod("11511"));
        assertEquals("115年03-04月", AppUtil.toMonthRange("11504"));
        assertEquals("3-4月", AppUtil.periodLabel("11504"));
        assertEquals("20260430", AppUtil.formatRocDate("11504"));
        assertTrue(AppUtil.isEvenMonthEndDay("20260228"));
        assertFalse(AppUtil.isEvenMonthEndDay("20260131"));

        // Relative to today: the current period is not drawn yet, the last drawn one is open for
        // claims, and one a year older is past its claim period.
        assertEquals(0, AppUtil.checkPeriodStatus(current));
        assertEquals(1, AppUtil.checkPeriodStatus(drawn));
        // Minus 100 is the same period one ROC year earlier, e.g. 11504 becomes 11404.
        String yearOld = String.valueOf(Integer.parseInt(drawn) - 100);
        assertEquals(-1, AppUtil.checkPeriodStatus(yearOld));

        // The tab's arrows wrap around the year.
        MyInvoiceFragment tab = new MyInvoiceFragment();
        // year and month are set directly on a fragment that is never attached.
        tab.year = 115;
        tab.month = 2;
        tab.movePrevPeriod();
        assertEquals(114, tab.year);
        assertEquals(12, tab.month);
        tab.moveNextPeriod();
        assertEquals(115, tab.year);
        assertEquals(2, tab.month);
        // The label shows the month pair that ends with the stored even month.
        assertEquals("115 年1-2月", tab.formatPeriod(115, 2));
    }

    /** The layout manager that sizes a list from its rows (no caller in this copy). */
    @Test
    public void fullyLinearListIsAsTallAsItsRows() {
        // Three rows with view types 1, 2 and 3 get heights of 10, 20 and 30 from
        // onCreateViewHolder.
        RecyclerView rows = new RecyclerView(app);
        rows.setLayoutManager(new FullyLinearLayoutManager() {});
        rows.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // position + 1 gives each row its own type and therefore its own height.
                return position + 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10 * viewType));
                return new RecyclerView.ViewHolder(row) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // An unspecified height lets the layout manager report the sum of the row heights, 60.
        rows.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(10 + 20 + 30, rows.getMeasuredHeight());
    }

    @Test
    public void prizeRankingOverAPeriod() {
        // Drawn period: a donated special-prize paper invoice, a cloud 1,000,000 carrier invoice,
        // a cloud 800 one that only the prize check sets and a cloud 500 one stored after it.
        Item donated = row("AB12345678", drawn, "1234", "100", "統一超商");
        // The donate mark is written with updateDonateMark, apart from updateItem.
        donated.setDonateMark("1");
        dao().updateDonateMark(donated);
        row("MM00000001", drawn, "0000", "60", "全聯");
        row("EE00000008", drawn, "0000", "40", "全聯");
        AppHelper.putStringPref(app, drawn, "12345678 87654321 11111111 456");
        CloudPrizeHelper cloud = CloudPrizeHelper.getInstance();
        cloud.savePrize(app, "cloud:" + drawn + "_1000000", "MM00000001");
        // The 2,000 list holds NO DATA, which matches no row.
        cloud.savePrize(app, "cloud:" + drawn + "_2000", "NO DATA");
        cloud.savePrize(app, "cloud:" + drawn + "_800", "EE00000008");
        cloud.savePrize(app, "cloud:" + drawn + "_500", "FF00000005");
        // The prize check sees only undonated carrier invoices.
        assertEquals(2, dao().findUnassignedByPeriod(drawn).size());
        // Types are set for those two now; FF00000005, inserted afterwards, is ranked only when
        // the list opens.
        cloud.syncItemTypes(app, dao().findUnassignedByPeriod(drawn));
        row("FF00000005", drawn, "0000", "20", "全聯");
        assertEquals("13", dao().findByInvoice("MM00000001", drawn).getType());
        assertEquals("15", dao().findByInvoice("EE00000008", drawn).getType());
        // Expired and undrawn periods.
        String expired = String.valueOf(Integer.parseInt(drawn) - 100);
        row("OL00000001", expired, "1234", "10", "");
        row("NW00000001", current, "1234", "10", "");

        MainActivity main = startMain();
        MyInvoiceFragment tab = openPeriod(main, drawn);
        View list = list(tab).getView();
        // 1,000,000 + 800 + 500 = 1,001,300; the donated special prize is not counted.
        assertEquals("共1,001,300元", text(list, R.id.tv_bottom));
        assertEquals("14", dao().findByInvoice("FF00000005", drawn).getType());
        assertEquals("8", dao().findByInvoice("AB12345678", drawn).getType());
        assertEquals("15", dao().findByInvoice("EE00000008", drawn).getType());
        assertEquals("雲端100萬", text(rowView(list(tab), "MM00000001"), R.id.tv_result));
        // A donated winner is neither marked nor counted.
        assertEquals(View.INVISIBLE, rowView(list(tab), "AB12345678").findViewById(R.id.cv_result).getVisibility());

        tab.periodText.performClick();
        idle();
        // Opening the current period writes type 9 to its row.
        assertEquals("9", dao().findByInvoice("NW00000001", current).getType());
        assertTrue(text(list, R.id.tv_bottom).startsWith("將在"));
        while (!expired.equals(tab.period)) {
            tab.leftArrow.performClick();
        }
        idle();
        // The expired period shows the claim-deadline text in place of a total.
        assertEquals("已過領獎期限", text(list, R.id.tv_bottom));
    }
}
