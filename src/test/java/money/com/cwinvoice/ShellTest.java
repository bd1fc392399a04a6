/*
 * Robolectric tests that drive MainActivity and the activities it starts through launch, tab
 * routing, deep links, the pattern lock, start-up dialogs, remote config, version and network
 * prompts, the achievement queue, and login and logout. Each test seeds preferences or the
 * `server` object, calls startMain, and pumps the main looper with idle or idleUntil before
 * asserting. Several dialogs can be on screen at once, so the helpers find a dialog by a view id
 * or a visible label rather than by taking the latest one. Static state such as
 * RemoteConfigManager.instance, AppHelper.serverUrl and system properties is shared across tests,
 * so each test that changes it restores it in a finally block or before it ends.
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
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import analysis.ui.SettingFragment;
import app.feature.AchievementQueue;
import app.feature.RemoteConfigManager;
import app.feature.UserSession;
import app.prefs.AppHelper;
import app.prefs.PreferenceHelper;
import money.com.cwinvoice.activity.DeeplinkActivity;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.MemberSettingActivity;
import money.com.cwinvoice.activity.SpecialEventActivity;
import money.com.cwinvoice.activity.WebActivity;
import money.com.cwinvoice.fragment.MarketFragment;
import money.com.cwinvoice.view.CustomLoginDialog;
import server.StandInServer;

/** MainActivity, the launcher shell, its start-up work and the account (jobs 4-11). */
public class ShellTest extends AppTestBase {

    /**
     * The last showing dialog holding the view id, or null. The scan tab's own "Google Play
     * services" notice (no Play services here) may be on top, so dialogs are found by content.
     */
    private static Dialog dialogWith(int id) {
        // Every match overwrites found, so the last matching dialog in shown order wins; the
        // result is null when none matches.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs are skipped by the isShowing check, so a dialog closed earlier in
            // the test cannot be returned.
            found = d.isShowing() && d.findViewById(id) != null ? d : found;
        }
        return found;
    }

    /**
     * Collects texts depth-first, with each TextView (buttons included) followed by '|' so that
     * neighbouring labels stay apart. For example, a title "A" above a button "B" gives "A|B|";
     * callers test for a label with contains.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        // Putting the instanceof test in the loop condition means a leaf view runs zero iterations
        // instead of needing a separate branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The texts of every showing dialog. */
    private static String dialogTexts() {
        StringBuilder out = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The decor view covers the whole window, including title, message and buttons, so
            // every label of the dialog is collected.
            out.append(d.isShowing() ? texts(d.getWindow().getDecorView()) : "");
        }
        return out.toString();
    }

    /** The last showing dialog with a view whose text is label. */
    private static Dialog dialogWithText(String label) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Uses the same last-match rule as dialogWith, so when two dialogs share a label the
            // one shown later is used.
            found = d.isShowing() && findText(d.getWindow().getDecorView(), label) != null ? d : found;
        }
        return found;
    }

    /** Clicks the view labelled label (or its clickable parent) in a showing dialog. */
    private static void clickDialogText(String label) {
        Dialog dialog = dialogWithText(label);
        assertNotNull(label, dialog);
        View view = findText(dialog.getWindow().getDecorView(), label);
        // Labels are often plain TextViews inside a clickable row or card, so the loop climbs to
        // the nearest clickable ancestor. The label must sit in or under such a view.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs the click's posted work, such as dismissals and activity starts, before the caller
        // asserts.
        idle();
    }

    private static View findText(View view, String label) {
        // contentEquals compares against any CharSequence, so styled text matches too. The match
        // must be exact, not a substring.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Returns the first match in depth-first order and stops searching there.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws a pattern through the dots (ids row * 3 + column) with one finger. */
    private static void draw(PatternLockView view, int... dots) {
        // Treats the lock as a square 3x3 grid centred in the view. For example, a 300x450 view
        // gives cell 100, left 0 and top 75, so dot 4 (row 1, column 1) is touched at x 150, y
        // 225.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - cell * 3) / 2f, top = (view.getHeight() - cell * 3) / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = left + cell * (dots[i] % 3 + 0.5f), y = top + cell * (dots[i] / 3 + 0.5f);
            // The first dot is a DOWN and later dots are MOVEs, all stamped with the same time t.
            // For a one-dot pattern, the DOWN and the UP both fall on the same point.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == dots.length - 1) {
                // The UP after the last dot ends the gesture, which is when the lock gets a
                // finished pattern to check.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    private static Intent nextStarted(Activity activity) {
        // Fails the test at once when no activity start was recorded, instead of failing later on
        // a null intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private int pointShown(MainActivity main) {
        // Reads the scan tab's point label as a number. A label that is not a plain integer throws
        // NumberFormatException.
        return Integer.parseInt(main.captureFragment.pointText.getText().toString());
    }

    /** Logs in through the login prompt's Google choice, as the tabs open it. */
    private void logInWithGoogle(MainActivity main) {
        // Opens the prompt with the MARKET trigger, clicks the Google choice, and feeds an OK
        // result back under request code 19001. Callers then wait with idleUntil for the login to
        // finish.
        main.showLoginDialog(CustomLoginDialog.TRIGGER.MARKET);
        idle();
        assertTrue(dialogTexts().contains("登入會員即可累積點數"));
        clickDialogText("Google 登入");
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(19001, signIn.requestCode);
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void job4_shellStartsOnTheStoredTabAndRoutesResultsToTabs() {
        // The stored index picks the page shown at start; here it is page 2, the market tab.
        AppHelper.putIntPref(app, "default_page_index", 2);
        MainActivity main = startMain();
        MarketFragment market = main.findTab(MarketFragment.class);
        assertEquals(2, main.viewPager.getCurrentItem());
        assertTrue(market.visible);
        assertFalse(main.captureFragment.visible);
        // The start tab is marked visible without a page change: the mall loads at once.
        assertTrue(shadowOf(market.webView).getLastLoadedUrl().contains("/cwinvoice/mall"));

        main.viewPager.setCurrentItem(0);
        idle();
        assertTrue(main.captureFragment.visible);
        assertFalse(market.visible);

        // Mission screen results name a tab; the offers map's scan button asks for the scan tab.
        main.onActivityResult(700, 717, null);
        idle();
        assertEquals(2, main.viewPager.getCurrentItem());
        main.onActivityResult(700, 711, null);
        assertEquals(0, main.viewPager.getCurrentItem());
        // Moves away from page 0 first, so the goScan result must visibly change the page back.
        main.viewPager.setCurrentItem(4);
        main.onActivityResult(842, Activity.RESULT_OK, new Intent().putExtra("goScan", true));
        assertEquals(0, main.viewPager.getCurrentItem());
    }

    @Test
    public void job5_deepLinksOpenTheWebScreenDirectlyOrThroughMain() {
        // The page's own query keeps its encoded plus sign.
        String page = AppHelper.serverUrl + "/a?q=1%2B1";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("cwinvoice://kuo?url=" + Uri.encode(page)));
        // Confirms that the manifest sends the custom scheme to DeeplinkActivity before the
        // activity is built.
        assertEquals(DeeplinkActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Intent web = nextStarted(Robolectric.buildActivity(DeeplinkActivity.class, view).setup().get());
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity shown = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals("Money x 生活市集", shown.titleText.getText().toString());
        assertEquals(page, shadowOf(shown.webView).getLastLoadedUrl());

        // A link without a url parameter goes to MainActivity, which opens its path on the server.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("cwinvoice://kuo/open?target_url=/post/event-1"));
        Intent toMain = nextStarted(Robolectric.buildActivity(DeeplinkActivity.class, other).setup().get());
        // The target_url path is passed on as KEYS_URL without the server prefix; MainActivity
        // adds AppHelper.serverUrl before it starts SpecialEventActivity.
        assertEquals("/post/event-1", toMain.getStringExtra("KEYS_URL"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // MainActivity opens the link only after pending work runs, so the looper is pumped before
        // the started intent is read.
        idle();
        Intent opened = nextStarted(main);
        assertEquals(SpecialEventActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(AppHelper.serverUrl + "/post/event-1", opened.getStringExtra("KEYS_URL"));
    }

    @Test
    public void job6_patternLockGuardsTheStartUntilTheRightPattern() {
        // The stored value "0124" is the pattern that the later draw through dots 0, 1, 2 and 4
        // must match.
        AppHelper.putStringPref(app, "key_user_lock_number", "0124");
        MainActivity main = startMain();
        assertTrue(main.isBlurScreenVisible());
        assertTrue(main.isMaskVisible());
        Dialog lock = dialogWith(R.id.pattern_lock_view);
        PatternLockView pattern = lock.findViewById(R.id.pattern_lock_view);
        TextView title = lock.findViewById(R.id.tv_title);

        // A wrong pattern keeps the lock dialog open and changes only its title, so the blur stays
        // on.
        draw(pattern, 0, 1, 2);
        assertEquals("再試一次", title.getText().toString());
        assertTrue(lock.isShowing());

        draw(pattern, 0, 1, 2, 4);
        assertFalse(lock.isShowing());
        assertFalse(main.isBlurScreenVisible());
    }

    @Test
    public void job7_promoPopupShowsOnceAndOpensItsLink() {
        // Stored by the last launch's config fetch; this launch fetches the same again.
        PreferenceHelper.putStringPref(app, "inv_config", "event_modal_url", "/post/promo");
        PreferenceHelper.putStringPref(app, "inv_config", "event_modal_icon", "/img/promo.png");
        PreferenceHelper.putStringPref(app, "inv_config", "event_modal_title", "週年慶");
        server.config.put("event_model_url", "/post/promo");
        server.config.put("event_model_icon", "/img/promo.png");
        server.config.put("event_model_title", "週年慶");
        MainActivity main = startMain();
        Dialog promo = dialogWith(R.id.iv_content);
        assertNotNull(promo);
        // Clicking the image both dismisses the popup and starts the web screen with the stored
        // link and title.
        promo.findViewById(R.id.iv_content).performClick();
        idle();
        assertFalse(promo.isShowing());
        Intent web = nextStarted(main);
        assertEquals(AppHelper.serverUrl + "/post/promo", web.getStringExtra("KEYS_URL"));
        assertEquals("週年慶", web.getStringExtra("KEYS_TITLE"));

        // Seen once: the next launch shows nothing.
        startMain();
        assertNull(dialogWith(R.id.iv_content));
    }

    @Test
    public void job8_remoteConfigIsStoredAndTheCaptchaFlagRead() throws Exception {
        server.config.put("point_to_ticket", 100);
        server.config.put("event_right_url", "/post/right");
        server.config.put("event_model_url", "/post/promo");
        server.config.put("event_model_title", "週年慶");
        server.config.put("is_auto_redeem_ticket", "1");
        // Read by RemoteConfigManager. Clearing instance next forces a new manager that picks up
        // this value.
        System.setProperty("firebase.remoteconfig.show_captcha", "false");
        RemoteConfigManager.instance = null;
        try {
            startMain();
            // The config is stored asynchronously, so the test waits until event_right_url appears
            // before checking the other keys.
            idleUntil(() -> PreferenceHelper.getStringPref(app, "inv_config", "event_right_url", "").length() > 0);
            assertEquals(100, app.getSharedPreferences("inv_config", Context.MODE_PRIVATE).getInt("point_to_ticket", 0));
            // Sent as event_model_*, read by the promo dialog as event_modal_*.
            assertEquals("/post/promo", PreferenceHelper.getStringPref(app, "inv_config", "event_modal_url", ""));
            assertEquals("週年慶", PreferenceHelper.getStringPref(app, "inv_config", "event_modal_title", ""));
            // hasEventRight is true because event_right_url was sent. hasEventLeft stays false
            // because no left value was given.
            assertTrue(MainActivity.hasEventRight);
            assertFalse(MainActivity.hasEventLeft);
            assertTrue(MainActivity.autoRedeemTicket);
            assertFalse(RemoteConfigManager.getInstance().isShowCaptcha());
        } finally {
            // Restores the property, the singleton and the showCaptcha flag, so later tests see a
            // fresh manager that shows the captcha.
            System.clearProperty("firebase.remoteconfig.show_captcha");
            RemoteConfigManager.instance = null;
            RemoteConfigManager.showCaptcha = true;
        }
    }

    @Test
    public void job9_newerVersionOffersTheStorePage() throws Exception {
        // The server reports version code 493, which must be newer than the installed build's code
        // for the update prompt to appear.
        server.versionCode = 493;
        MainActivity main = startMain();
        idleUntil(() -> dialogTexts().contains("新版本提示"));
        assertTrue(dialogTexts().contains("目前已有新版本更新"));
        clickDialogText("立即前往");
        assertEquals(Uri.parse("market://details?id=money.com.cwinvoice"), nextStarted(main).getData());
    }

    @Test
    public void job9_forceUpdateRatingAndOfflinePrompts() throws Exception {
        // Below the oldest usable version the prompt cannot be dismissed.
        server.minVersionCode = 493;
        startMain();
        idleUntil(() -> dialogTexts().contains("無法正常使用"));
        Dialog force = dialogWithText("確定");
        // The forced prompt is not cancelable, so the test dismisses it directly. It then resets
        // minVersionCode so later launches in this test skip it.
        assertFalse(shadowOf(force).isCancelable());
        force.dismiss();
        server.minVersionCode = 0;

        // Every fifth launch asks for a rating until it is answered.
        AppHelper.putIntPref(app, "app_open_count", 4);
        MainActivity rated = startMain();
        Dialog rating = dialogWith(R.id.cl_submit);
        rating.findViewById(R.id.cl_submit).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=money.com.cwinvoice"), nextStarted(rated).getData());
        // Answering the prompt writes shouldAskRating as false. The default true in the read means
        // a missing key would fail the assert.
        assertFalse(AppHelper.getBooleanPref(app, "shouldAskRating", true));

        // Offline: the prompt leads to the settings, and coming back checks again.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored before the return from the settings
        // screen.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = startMain();
        assertTrue(dialogTexts().contains("無網路連線"));
        clickDialogText("前往設定");
        ShadowActivity.IntentForResult settings = shadowOf(offline).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
        assertEquals(404, settings.requestCode);
        shadowOf(cm).setActiveNetworkInfo(online);
        // The network is restored first, so the re-check after this cancelled result finds a
        // connection and leaves no offline prompt.
        shadowOf(offline).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(dialogTexts().contains("無網路連線"));
    }

    /** MainActivity.onCreate runs the queue for a logged-in user; its MessageReceiver shows each claim. */
    @Test
    public void job10_queuedAchievementsAreClaimedAndShown() throws Exception {
        server.addMission("MSL5", "super_achieve_add_member_card", "加入會員卡", 3, true, 1, "once");
        server.addMission("2GBJ", "daily_achieves_market", "每日逛市集", 1, false, 1, "day");
        logInWithGoogle(startMain());
        idleUntil(() -> UserSession.isLoggedIn(app));
        StandInServer.Account account = server.accounts.get(UserSession.getAccessToken(app));
        // The mall's daily bonus cannot reach the server: it is queued.
        String serverUrl = AppHelper.serverUrl;
        // Starting on port 0 takes a free port, and stopping at once leaves a URL with nothing
        // listening. The mall's claim therefore fails and is queued.
        StandInServer gone = new StandInServer();
        AppHelper.serverUrl = "http://127.0.0.1:" + gone.start(0);
        gone.stop();
        // Opening page 2, the mall, triggers the daily claim that cannot reach the server.
        startMain().viewPager.setCurrentItem(2);
        idleUntil(() -> AchievementQueue.getQueue(app).contains("2GBJ"));
        assertEquals(List.of("2GBJ"), AchievementQueue.getQueue(app));
        // Puts the working URL back, so the next launch can flush the queue.
        AppHelper.serverUrl = serverUrl;
        // Claimed once only (the second gets 403 and stays), and an unknown id fails and stays.
        AchievementQueue.enqueueAchievement(app, "MSL5");
        // The duplicate enqueue is kept as its own entry. After one MSL5 is claimed, one MSL5 is
        // still left, as the final queue shows.
        AchievementQueue.enqueueAchievement(app, "MSL5");
        AchievementQueue.enqueueAchievement(app, "NOPE");
        startMain();
        idleUntil(() -> ShadowToast.showedToast("恭喜完成「加入會員卡」，獲得 3 顆鑽石"));
        assertTrue(ShadowToast.showedToast("恭喜完成「加入會員卡」，獲得 3 顆鑽石"));
        assertEquals(Integer.valueOf(1), account.claims.get("2GBJ"));
        // The queue is worked in the background, so the test waits for the syncing flag to clear
        // before reading the claims and what is left.
        idleUntil(() -> !AchievementQueue.syncing);
        assertFalse(AchievementQueue.syncing);
        assertEquals(Integer.valueOf(1), account.claims.get("MSL5"));
        assertEquals(3, account.diamonds);
        // 2GBJ and the first MSL5 are removed. The refused second MSL5 and the unknown NOPE stay,
        // in enqueue order.
        assertEquals(List.of("MSL5", "NOPE"), AchievementQueue.getQueue(app));
    }

    @Test
    public void job11_loginSyncsTheServerCountersAndLogoutClearsThem() throws Exception {
        MainActivity main = startMain();
        logInWithGoogle(main);
        idleUntil(() -> UserSession.isLoggedIn(app));
        String token = UserSession.getAccessToken(app);
        assertTrue(server.accounts.containsKey(token));
        // The email stored at login is the one the server's sign-in returns.
        assertEquals("local.user@example.com", AppHelper.getStringPref(app, "keyCWC_email", ""));

        // Points earned elsewhere reach the scan tab, the start tab, at the next launch.
        StandInServer.Account account = server.accounts.get(token);
        // Changes the counters only on the server side, so the values the app stores and shows can
        // only come from the sync at the next launch.
        account.points = 120;
        account.diamonds = 4;
        account.tickets = 1;
        main = startMain();
        // The sync is asynchronous; it is waited on through the stored point value before the
        // other counters and the label are checked.
        idleUntil(() -> AppHelper.getIntPref(app, "point", 0) == 120);
        assertEquals(4, AppHelper.getIntPref(app, "diamond", 0));
        assertEquals(1, AppHelper.getIntPref(app, "ticket", 0));
        assertEquals(120, pointShown(main));

        // Logout from the member settings opened on the settings tab.
        AppHelper.putStringPref(app, "key_referrer_code", "CW00001");
        // Seeded only to prove that logout clears them as well.
        AppHelper.putStringPref(app, "userName", "小明");
        main.viewPager.setCurrentItem(4);
        idle();
        SettingFragment settings = main.findTab(SettingFragment.class);
        // The first item of the settings menu opens member settings for a result with
        // REQUEST_MEMBER_SETTING.
        settings.menuGrid.performItemClick(settings.menuGrid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult member = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingFragment.REQUEST_MEMBER_SETTING, member.requestCode);
        MemberSettingActivity memberSetting = Robolectric.buildActivity(MemberSettingActivity.class, member.intent).setup().get();
        memberSetting.logoutCV.performClick();
        idle();
        clickDialogText("確定");
        assertTrue(memberSetting.isFinishing());
        // Robolectric does not pass a result between separately built activities, so the member
        // screen's result code and intent are handed to main by hand.
        shadowOf(main).receiveResult(member.intent, shadowOf(memberSetting).getResultCode(), shadowOf(memberSetting).getResultIntent());
        idle();
        assertFalse(UserSession.isLoggedIn(app));
        // Reads use a non-empty default, so getting "" or 0 proves that logout wrote empty values
        // rather than removing the keys, which would return "x" or -1.
        assertEquals("", AppHelper.getStringPref(app, "keyCWC_access_token", "x"));
        assertEquals(0, AppHelper.getIntPref(app, "point", -1));
        assertEquals("", AppHelper.getStringPref(app, "key_referrer_code", "x"));
        assertEquals("", AppHelper.getStringPref(app, "userName", "x"));
        assertEquals(0, pointShown(main));
    }

    @Test
    public void job11_refusedLoginAndLoggedOutSyncKeepTheStoredState() throws Exception {
        // The server refuses a sign-in without an id token: nothing is stored.
        System.setProperty("google.account.idtoken", "");
        try {
            MainActivity main = startMain();
            logInWithGoogle(main);
            // The refused sign-in shows the failure toast, and the test waits for it before
            // checking that no token was stored.
            idleUntil(() -> "Login fail !".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(UserSession.isLoggedIn(app));
            assertEquals("", AppHelper.getStringPref(app, "keyCWC_access_token", ""));

            // Logged out, the server refuses the user data and the stored counters stay shown.
            AppHelper.putIntPref(app, "point", 7);
            main.syncUserData(false, false);
            // Waits until the label shows the stored 7, then checks that the preference was not
            // overwritten.
            idleUntil(() -> pointShown(main) == 7);
            assertEquals(7, AppHelper.getIntPref(app, "point", 0));
        } finally {
            System.clearProperty("google.account.idtoken");
        }
    }

    @Test
    public void job11_googleSignInLeftWithoutAResultClosesItsProgress() {
        MainActivity main = startMain();
        main.showLoginDialog(CustomLoginDialog.TRIGGER.SCAN);
        idle();
        clickDialogText("Google 登入");
        // The helper's progress dialog is open once sign-in starts and must be closed on every
        // outcome.
        ProgressDialog progress = main.getLoginDialog().googleSignInHelper.progressDialog;
        assertTrue(progress.isShowing());
        // Backed out of the sign-in screen: Play services reads no result from the missing data.
        main.getLoginDialog().googleSignInHelper.handleSignInResult(null);
        assertFalse(progress.isShowing());
        assertFalse(UserSession.isLoggedIn(app));
    }

    @Test
    public void newsUnreadSinceLastReadIsAnnouncedOnTheScanTab() throws Exception {
        server.addNews("舊公告", "https://x.tw/old", "/img/n1.png", "old");
        server.addNews("中獎號碼公布", "https://x.tw/draw", "/img/n2.png", "draw");
        // isBind is set before launch, together with the news seeded on the server.
        AppHelper.putBooleanPref(app, "isBind", true);
        // The older item was read before.
        AppHelper.putStringPref(app, "news_content", "[{\"title\":\"舊公告\",\"link\":\"https://x.tw/old\",\"img\":\"/img/n1.png\","
                + "\"content\":\"old\",\"pubDate\":\"" + server.news.get(1).get("pubDate") + "\"}]");
        MainActivity main = startMain();
        // Two items are served and one is already stored, so the unread count reaches 1. The test
        // waits for it because the news is fetched asynchronously.
        idleUntil(() -> AppHelper.getIntPref(app, "unread_number", 0) == 1);
        assertTrue(AppHelper.getStringPref(app, "current_news_content", "").contains("中獎號碼公布"));
        // The unread item's title is shown in the scan tab's announcement bar.
        assertEquals(View.VISIBLE, main.captureFragment.announcementLayout.getVisibility());
        assertEquals("中獎號碼公布", main.captureFragment.announcementText.getText().toString());
    }
}
