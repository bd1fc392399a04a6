/*
 * Runs the app's own network callers against a local StandInServer: login, invoice verify and
 * upload, mission bonus, cloud prizes, seller categories, the MOF detail lookup, carriers and
 * prize numbers. Each test gets a fresh server on a new port, and its URL goes into the static
 * AppHelper.serverUrl before any caller runs. A test starts an async task whose callback fills a
 * list or array. await then pumps the Robolectric main looper until that holder shows a result.
 * Only then does the test assert on the callback values and on rows read back through the app's
 * InvoiceDao.
 */
package money.com.cwinvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.auth.google.LoginTask;
import app.feature.AchievementQueue;
import app.feature.SellerCategoryCache;
import app.invoice.task.CarrierLoadTask;
import app.invoice.task.InvoiceDao;
import app.invoice.task.InvoiceLoadTask;
import app.invoice.task.InvoiceVerifyTask;
import app.invoice.task.PrizeLookupTask;
import app.prefs.AppHelper;
import app.prefs.StringCipher;
import money.com.cwinvoice.bean.CarrierItem;
import money.com.cwinvoice.bean.Item;
import money.com.cwinvoice.helper.CloudPrizeHelper;
import server.StandInServer;

/** One test per remote family, each through the app's own callers against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCallersTest {

    private final StandInServer server = new StandInServer();
    /**
     * Stored invoices are dated by the local clock, so they always fall in the current period.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private final String slashToday = AppHelper.formatDate(today);
    /**
     * The period key that every findByInvoice lookup below must use; derived from the slash date
     * by the server's own rule.
     */
    private final String period = StandInServer.periodOf(slashToday);
    private Context app;
    private Activity activity;
    private InvoiceDao dao;

    @Before
    public void startServer() throws Exception {
        // start(0) returns the port it listens on. The field is static, so each test overwrites
        // the previous test's URL here before anything else runs.
        AppHelper.serverUrl = "http://127.0.0.1:" + server.start(0);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's own DAO, so the rows the tasks write can be read back directly.
        dao = ((MyApplication) app).getClient();
        // Every test relies on this seller. With a 50% bonus, an upload of 10 base points becomes
        // 15.
        server.addSeller("12345678", "統一超商股份有限公司", 1).bonusPercent = 50;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about 10 s in all. Each round runs the pending
     * main-looper work so that callbacks posted to the main thread are delivered. The final assert
     * fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A stored invoice of today; json "" has the app ask the MOF first. */
    private Item storedInvoice(String invNum, String random, String json) {
        // Always money 120 and seller 12345678, so point and seller-name expectations are the same
        // for every stored invoice.
        Item item = new Item();
        item.setInvoice(invNum);
        item.setDate(today);
        item.setPeriod(period);
        item.setRandom_num(random);
        item.setMoney("120");
        item.setSellerBan("12345678");
        item.setJson_string(json);
        dao.insertIfAbsent(item);
        return item;
    }

    /**
     * Returns the points the verify callback reported. The tests read get(0) and see 15 for an
     * upload, -3 for an invoice already uploaded and -1 for a failed MOF match.
     */
    private List<Integer> verify(Item item) throws InterruptedException {
        List<Integer> points = new ArrayList<>();
        new InvoiceVerifyTask(app, (ok, point) -> points.add(point)).execute(item);
        await(() -> !points.isEmpty());
        return points;
    }

    @Test
    public void appBackend_loginUploadBonusCloudPrizeAndCategory() throws Exception {
        // Index 0 takes the id and index 1 the user id or the failure message, so waiting on index
        // 1 ends on either outcome.
        String[] login = new String[2];
        new LoginTask(activity, new LoginTask.LoginListener() {
            public void onLoginSuccess(String id, String userId) { login[0] = id; login[1] = userId; }
            public void onLoginFailure(String msg) { login[1] = msg; }
        }, false).execute(AppHelper.serverUrl + "/api/login", "google-id-token", "app-1");
        await(() -> login[1] != null);
        // Built with showProgress false: no dialog was put up.
        assertNull(ShadowDialog.getLatestDialog());
        String token = login[0];
        // The login token is stored encrypted under the access-token pref that the following
        // verify, bonus and cloud-prize calls depend on.
        AppHelper.putStringPref(app, "keyCWC_access_token", StringCipher.encryptAes("", token));

        // Upload with stored MOF detail: 10 points plus the seller's 50% bonus; again: already there.
        String raw = "AB11111111" + (Integer.parseInt(today.substring(0, 4)) - 1911) + today.substring(4) + "1234"
                + "00000000" + "00000078" + "00000000" + "12345678" + "************************";
        Item item = storedInvoice("AB11111111", "1234", "{\"amount\":\"120\"}");
        item.setRaw(raw);
        // 15 = 10 base points + 50% seller bonus. The row then carries those points and the
        // seller's name from the server.
        assertEquals(Integer.valueOf(15), verify(item).get(0));
        assertEquals("15", dao.findByInvoice("AB11111111", period).getPoint());
        assertEquals("統一超商股份有限公司", dao.findByInvoice("AB11111111", period).getSellerName());
        // A second upload of the same invoice is reported as -3.
        assertEquals(Integer.valueOf(-3), verify(item).get(0));

        server.addMission("G4E3", "daily_achieves_scan", "每日掃描發票", 5, false, 1, "day");
        List<JSONObject> bonus = new ArrayList<>();
        AchievementQueue.requestBonus(app, "G4E3", token, (ok, json) -> bonus.add(json));
        AchievementQueue.requestBonus(app, "G4E3", token, (ok, json) -> bonus.add(json)); // 403: no call
        // Checked without await, so the first reply is already in when requestBonus returns. The
        // refused second request never calls back.
        assertEquals(1, bonus.size());
        assertTrue(bonus.get(0).getJSONObject("bouns").getString("message").startsWith("3000"));
        // 20 = the 15 upload points + the mission's 5.
        assertEquals(20, bonus.get(0).getInt("point"));

        server.addCloudPrize(period, "2000", "ZZ00000000", "AB11111111");
        List<Boolean> replies = new ArrayList<>();
        CloudPrizeHelper.getInstance().fetchCloudPrizes(app, period, (ok, msg) -> replies.add(ok));
        // The cloud-prize fetch calls back four times before the status is read.
        await(() -> replies.size() == 4);
        assertEquals("12", CloudPrizeHelper.getInstance().getPrizeStatus(app, item));

        boolean[] synced = new boolean[1];
        SellerCategoryCache.getInstance().loadCategories(app);
        SellerCategoryCache.getInstance().syncCategories(Set.of("12345678"), activity, (ok, json) -> synced[0] = ok);
        await(() -> synced[0]);
        // Category 1 is the third argument the seller was added with in startServer.
        assertEquals(1, dao.findByInvoice("AB11111111", period).getCategory());
    }

    @Test
    public void mof_detailFillsTheInvoiceAndAWrongRandomCodeFails() throws Exception {
        // Only an access token is set here, with no login call.
        AppHelper.putStringPref(app, "keyCWC_access_token", StringCipher.encryptAes("", "tok-mof"));
        server.addInvoice(null, "AB22222222", slashToday, "5678", "12345678", "鮮奶,2,45", "麵包,1,30");

        // Empty json makes the app fetch the MOF detail first. The two lines above then give the
        // same 15 points as an upload.
        assertEquals(Integer.valueOf(15), verify(storedInvoice("AB22222222", "5678", "")).get(0));
        Item saved = dao.findByInvoice("AB22222222", period);
        assertTrue(saved.getJson_string().contains("鮮奶"));
        // The raw text rebuilt from the MOF detail has the same 77-character layout traced in the
        // first test.
        assertEquals(77, saved.getRaw().length());
        assertEquals("15", saved.getPoint());

        // An invoice the server does not know fails with -1.
        assertEquals(Integer.valueOf(-1), verify(storedInvoice("AB33333333", "9999", "")).get(0));
        server.addInvoice(null, "AB44444444", slashToday, "1111", "12345678", "茶,1,25");
        // Known to the server but with the wrong random code (2222 vs 1111): still -1, and the
        // json stays empty.
        assertEquals(Integer.valueOf(-1), verify(storedInvoice("AB44444444", "2222", "")).get(0));
        assertEquals("", dao.findByInvoice("AB44444444", period).getJson_string());
    }

    @Test
    public void carriers_aggregateAndCarrierInvoicesOfTheBoundBarcode() throws Exception {
        // The account's barcode /ABC1234 with verify code 4321. The card is bound to that barcode,
        // and CD55555555 is issued to it.
        server.addEinvUser("0912345678", "a@example.com", "/ABC1234", "4321");
        server.bindCarrier("/ABC1234", "1K0001", "悠遊卡", "1234567890123456");
        server.addInvoice("/ABC1234", "CD55555555", slashToday, "0000", "12345678", "便當,1,85");

        List<List<CarrierItem>> loaded = new ArrayList<>();
        boolean[] ok = new boolean[2];
        for (String code : new String[]{"4321", "wrong"}) {
            CarrierLoadTask task = new CarrierLoadTask(activity, "3J0002", "/ABC1234", code);
            // ok is indexed by loaded.size() before the add, so the right-code run lands in ok[0]
            // and the wrong-code run in ok[1].
            task.setListener((result, carriers) -> { ok[loaded.size()] = result; loaded.add(carriers); });
            task.execute();
            await(() -> loaded.size() == (code.equals("wrong") ? 2 : 1));
        }
        assertTrue(ok[0]);
        // The bound card is the second entry of the list returned for the right code.
        assertEquals("1234567890123456", loaded.get(0).get(1).getCarrierId());
        assertFalse(ok[1]);
        // A wrong verify code still returns a one-entry list, with result false.
        assertEquals(1, loaded.get(1).size());

        AppHelper.putStringPref(app, "barcode", "/ABC1234");
        AppHelper.putStringPref(app, "verifycode", "4321");
        // -1 until the listener reports a duplicate count, which is never negative.
        int[] done = {-1};
        InvoiceLoadTask load = new InvoiceLoadTask(activity);
        load.setListener((result, duplicates) -> done[0] = duplicates);
        load.execute();
        await(() -> done[0] >= 0);
        Item carrierInvoice = dao.findByInvoice("CD55555555", period);
        assertEquals("85", carrierInvoice.getMoney());
        // The carrier invoice's amount and seller name come from the server's records.
        assertEquals("統一超商股份有限公司", carrierInvoice.getSellerName());
    }

    @Test
    public void prizeHost_numbersOfADrawnPeriodOnly() throws Exception {
        // Only period 11304 is drawn. 11306 has no numbers on the server.
        server.setPrizeNumbers("11304", "12345678", new String[]{"87654321"},
                new String[]{"11111111", "22222222"}, new String[]{"456"});
        List<String> results = new ArrayList<>();
        for (String queried : new String[]{"11304", "11306"}) {
            PrizeLookupTask task = new PrizeLookupTask(activity, false);
            task.setCallback((ok, numbers, lastDigits, ym) -> results.add(ok + "|" + numbers + "|" + lastDigits + "|" + ym));
            task.execute(queried);
            // Taken before await, because results grows as the callback runs.
            int expected = results.size() + 1;
            await(() -> results.size() == expected);
        }
        // The callback gives ok|numbers|lastDigits|ym. The last-three list is 111, 222 (from the
        // 8-digit numbers of the third array) and 456, each followed by a space.
        assertEquals("true|12345678 87654321 11111111 22222222 456|111 222 456 |11304", results.get(0));
        assertEquals("false|||", results.get(1));
    }
}
