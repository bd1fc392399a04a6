package money.com.cwinvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.prefs.AppHelper;
import app.prefs.StringCipher;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.MissionActivity;
import money.com.cwinvoice.activity.WebActivity;
import money.com.cwinvoice.fragment.MarketFragment;
import money.com.cwinvoice.service.BrightnessService;
import server.StandInServer;

/** The points mall, tab 2 of MainActivity (jobs 35-37). */
public class MallTest extends AppTestBase {

    /**
     * Set by openMall and reused for lifecycle steps such as pause and resume, and for inspecting
     * started activities.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Builds and fully sets up MainActivity from the launcher intent, then selects pager item 2.
     * Each step is followed by idle, so the fragment is attached before findTab looks it up. The
     * idle after setup also lets launch work finish before the page changes.
     */
    private MarketFragment openMall() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = controller.get();
        idle();
        main.viewPager.setCurrentItem(2);
        idle();
        return main.findTab(MarketFragment.class);
    }

    /** A link tapped in the page: the WebView asks the app's client first, as from API 24. */
    private static boolean tap(WebView view, String url) {
        // A main-frame GET with a gesture, not a redirect and with no headers, so the client
        // treats it as a user's tap on a top-level link.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // True means the client took the URL itself (loading it or starting something); false
        // leaves loading to the WebView. The idle lets posted dialogs, reloads and starts settle
        // before the caller asserts.
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
        idle();
        return handled;
    }

    /**
     * Only URLs passed to loadUrl are recorded, so a link the client declines does not change this
     * value.
     */
    private static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The message of the login prompt on screen, or null when none is showing. */
    private static String loginPrompt() {
        // Only the latest dialog counts, and only while it shows. A dismissed prompt therefore
        // reads as null, which is why the tests dismiss each prompt before expecting another.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString();
    }

    /**
     * Reads the whole body as UTF-8; try-with-resources closes the stream even when reading fails.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void job35_mallLoadsWithTokenOnceLoggedInAndGatesItsLinks() throws Exception {
        server.addMission("2GBJ", "daily_achieves_market", "每日逛商城", 5, false, 1, "day");
        server.addMission("ST47", "super_achieve_market_buy", "完成兌換", 30, false, 1, "");
        MarketFragment mall = openMall();
        WebView web = mall.webView;
        // Both the logged-out URL and the token URL carry this suffix. The token form is checked
        // by prefix and suffix because the encrypted token is not compared literally.
        String query = "agent=CWInvoice/4.92&os=Android/35&theme=2";
        assertEquals(AppHelper.serverUrl + "/cwinvoice/mall?" + query, loaded(web));

        // Logged out: a product asks for the purchase login.
        assertFalse(tap(web, AppHelper.serverUrl + "/invoice/mall-detail?id=7"));
        // The tap returned false, so the click is not taken over, yet the purchase prompt is
        // shown.
        assertEquals("兌換商品前請先登入會員", loginPrompt());

        // The login completes (LoginTask's result): the mall reloads with the encrypted token.
        StandInServer.Account account = server.account("tk-mall");
        account.points = 120;
        // Calls the dialog's success callback directly with the token, skipping the network login.
        // The mall then reloads with the token.
        main.getLoginDialog().onLoginSuccess("tk-mall", "1");
        idle();
        assertTrue(loaded(web).startsWith(AppHelper.serverUrl + "/cwinvoice/mall?access_token="));
        assertTrue(loaded(web).endsWith(query));
        assertTrue(fetch(loaded(web)).contains("點數 120"));

        // Back in the app on the mall, now logged in: the daily market bonus.
        controller.pause().resume();
        // The pause and resume while on the logged-in mall grant the daily market mission: 120 + 5
        // = 125. Polling is needed because the grant completes asynchronously.
        idleUntil(() -> account.points == 125);
        assertEquals(125, account.points);

        // Product and redeem record open in the mall's WebView.
        assertTrue(tap(web, AppHelper.serverUrl + "/invoice/mall-detail?id=7"));
        // Once logged in, the same product link is handled and loaded in place instead of
        // prompting.
        assertEquals(AppHelper.serverUrl + "/invoice/mall-detail?id=7", loaded(web));
        assertTrue(tap(web, AppHelper.serverUrl + "/invoice/redeem-record"));
        assertEquals(AppHelper.serverUrl + "/invoice/redeem-record", loaded(web));

        // LINE Pay goes to the LINE app.
        assertTrue(tap(web, "intent://pay?transactionId=1#Intent;scheme=line;package=jp.naver.line.android;end"));
        Intent line = shadowOf(main).getNextStartedActivity();
        assertEquals("jp.naver.line.android", line.getPackage());

        // The order's success page: the purchase bonus, then the page loads itself.
        assertFalse(tap(web, AppHelper.serverUrl + "/invoice/success?order=1"));
        // The success page returns false, so the WebView loads it. The purchase mission's 30
        // points still arrive: 125 + 30 = 155.
        idleUntil(() -> account.points == 155);
        assertEquals(155, account.points);

        // The bonus list opens the missions (request 700).
        assertTrue(tap(web, AppHelper.serverUrl + "/invoice/bouns-list"));
        // The missions screen is started for a result, so it shows only in
        // getNextStartedActivityForResult, not in the plain started-activity queue.
        assertEquals(MissionActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void job36_sevenBarcodePageBrightensRotatesAndLocksPagingUntilBack() {
        // A known starting brightness of 100, unlike the 255 set later, lets the restore be
        // checked.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        MarketFragment mall = openMall();
        // Drops services started during launch, so the later getNextStartedService calls see only
        // those caused by the barcode page.
        shadowOf(app).clearStartedServices();
        WebView web = mall.webView;
        String page = AppHelper.serverUrl + "/invoice/redeem-barcode?id=3&type=seven";
        assertTrue(tap(web, page));
        assertEquals(page, loaded(web));
        // The flip=1 variant rotates the WebView by -90 degrees and turns off paging, so a swipe
        // cannot leave the barcode.
        assertTrue(tap(web, page + "&flip=1"));
        assertEquals(-90f, web.getRotation(), 0f);
        assertFalse(main.viewPager.pagingEnabled);

        // Shown again with the barcode page open: the brightness service is started.
        main.viewPager.setCurrentItem(1);
        idle();
        // Leaving the page and showing it again while the barcode page is open is what starts the
        // brightness service.
        main.viewPager.setCurrentItem(2);
        idle();
        Intent boost = shadowOf(app).getNextStartedService();
        assertEquals(BrightnessService.class.getName(), boost.getComponent().getClassName());
        // Runs the captured intent through a real BrightnessService, which sets isLit and writes
        // the maximum, 255.
        Robolectric.buildService(BrightnessService.class, boost).create().startCommand(0, 1);
        assertTrue(AppHelper.getBooleanPref(app, "isLit", false));
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));

        // Back undoes the barcode mode: rotation returns to 0, paging comes back and a second
        // service intent is sent.
        mall.backButton.performClick();
        idle();
        assertEquals(0f, web.getRotation(), 0f);
        assertTrue(main.viewPager.pagingEnabled);
        Intent restore = shadowOf(app).getNextStartedService();
        assertNotNull(restore);
        // The second intent, run the same way, clears isLit and puts back the 100 saved before
        // boosting.
        Robolectric.buildService(BrightnessService.class, restore).create().startCommand(0, 2);
        assertFalse(AppHelper.getBooleanPref(app, "isLit", true));
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
    }

    @Test
    public void job37_partnerShopOpensWebActivity() {
        MarketFragment mall = openMall();
        // A shop URL outside the app's server host. The client takes it and opens WebActivity
        // instead of loading it in the mall.
        String shop = "https://m.buy123.com.tw/site/sku/123";
        assertTrue(tap(mall.webView, shop));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // WebActivity is built from the captured intent to check its fixed title and that it loads
        // exactly the tapped URL.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        assertEquals("Money x 生活市集", web.titleText.getText().toString());
        assertEquals(shop, loaded(web.webView));
    }

    @Test
    public void loggedOutLinksAskForLoginAndMissionsOkAsksAgain() {
        MarketFragment mall = openMall();
        WebView web = mall.webView;
        // Logged out, the redeem record is declined (false) but still raises the purchase prompt.
        assertFalse(tap(web, AppHelper.serverUrl + "/invoice/redeem-record"));
        assertEquals("兌換商品前請先登入會員", loginPrompt());
        ShadowDialog.getLatestDialog().dismiss();
        // The bonus list link is taken (true) but only prompts with the member-login message; no
        // missions screen is started.
        assertTrue(tap(web, AppHelper.serverUrl + "/invoice/bouns-list"));
        assertEquals("登入會員即可累積點數、兌換商品", loginPrompt());
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
        // The pleaseLogin query raises the same prompt as a purchase while logged out.
        assertTrue(tap(web, AppHelper.serverUrl + "/cwinvoice/mall?pleaseLogin=1"));
        assertEquals("兌換商品前請先登入會員", loginPrompt());
        ShadowDialog.getLatestDialog().dismiss();

        // Logged in, pleaseLogin reloads the mall with the token.
        AppHelper.putBooleanPref(app, "LoginState", true);
        // Marks the app logged in through preferences, storing the token encrypted with the same
        // cipher call used elsewhere in these tests, without going through the dialog.
        AppHelper.putStringPref(app, "keyCWC_access_token", StringCipher.encryptAes("", "tk-1"));
        assertTrue(tap(web, AppHelper.serverUrl + "/cwinvoice/mall?pleaseLogin=1"));
        // Logged in, pleaseLogin reloads the mall with an access_token URL and shows no prompt.
        assertTrue(loaded(web).startsWith(AppHelper.serverUrl + "/cwinvoice/mall?access_token="));
        assertNull(loginPrompt());

        // The missions page ending with RESULT_OK asks for the login.
        tap(web, AppHelper.serverUrl + "/invoice/bouns-list");
        // Takes the for-result intent of the missions screen and delivers RESULT_OK back to main,
        // which answers with the member-login prompt.
        Intent missions = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(missions, Activity.RESULT_OK, null);
        idle();
        assertEquals("登入會員即可累積點數、兌換商品", loginPrompt());
    }

    @Test
    public void withoutLineItsStorePageOpensAndUnhandledAppLinksStayInThePage() {
        // With activity checking on, starting an intent nothing resolves fails. Only the store
        // activity registered below can take a market: URI, and that is what exposes the fallback.
        shadowOf(app).checkActivities(true);
        // A store activity that answers ACTION_VIEW for the market scheme under the default
        // category.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        WebView web = openMall().webView;

        // The package named in the intent URL is not installed, so the client falls back to a
        // market details URI for that package.
        assertTrue(tap(web, "intent://pay?transactionId=1#Intent;scheme=line;package=jp.naver.line.android;end"));
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(tap(web, "market://details?id=money.com.cwinvoice"));
        assertEquals("market://details?id=money.com.cwinvoice", shadowOf(main).getNextStartedActivity().getDataString());
        // An app-scheme link with no handler is declined (false) and starts nothing, so the page
        // keeps it.
        assertFalse(tap(web, "line://ti/p/@cwinvoice"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutSettingsAccessTheBarcodePageOnlyHints() {
        // Errored WRITE_SETTINGS access makes the app see no permission to change brightness.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MarketFragment mall = openMall();
        shadowOf(app).clearStartedServices();
        assertTrue(tap(mall.webView, AppHelper.serverUrl + "/invoice/redeem-barcode?id=3&type=seven"));
        main.viewPager.setCurrentItem(1);
        idle();
        main.viewPager.setCurrentItem(2);
        idle();
        // Without settings access, re-showing the barcode page only toasts a hint and starts no
        // service, but paging stays locked.
        assertEquals("使用條碼建議調高螢幕亮度", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(main.viewPager.pagingEnabled);
    }
}
