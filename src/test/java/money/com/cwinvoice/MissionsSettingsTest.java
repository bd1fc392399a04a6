/*
 * Robolectric tests that drive the app from MainActivity into missions, referral, member settings,
 * the pattern lock, themes, the settings tab, the about screen, in-app web pages and the
 * item-photo flow. Each test checks the screens' state, stored preferences, started intents and
 * what reached the StandInServer. Helpers here open screens and check their target class, draw
 * patterns from dot indices, press alert buttons, and run the looper against real time. Throttled
 * taps share the static AppHelper tap-time map, so it is cleared before a test and before taps
 * that must register. Tests that need an account call login before startMain.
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
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import analysis.ui.AchievementFragment;
import analysis.ui.ElectronicCarrierFragment;
import analysis.ui.LimitationMissionFragment;
import analysis.ui.CaptureFragment;
import analysis.ui.SettingFragment;
import app.adapter.LimitationMissionAdapter;
import app.adapter.RefereeAdapter;
import app.barcode.BarcodeScanCallback;
import app.feature.UserSession;
import app.invoice.LimitationMissionItem;
import app.prefs.AppHelper;
import app.prefs.StringCipher;
import money.com.cwinvoice.activity.AboutUsActivity;
import money.com.cwinvoice.activity.BarcodeEventInputActivity;
import money.com.cwinvoice.activity.BarcodeEventScanActivity;
import money.com.cwinvoice.activity.BarcodeEventTakePicActivity;
import money.com.cwinvoice.activity.LockActivity;
import money.com.cwinvoice.activity.MainActivity;
import money.com.cwinvoice.activity.MapsActivity;
import money.com.cwinvoice.activity.MemberSettingActivity;
import money.com.cwinvoice.activity.MissionActivity;
import money.com.cwinvoice.adapter.MissionAdapter;
import money.com.cwinvoice.activity.MissionV2Activity;
import money.com.cwinvoice.activity.RefereeActivity;
import money.com.cwinvoice.activity.ReferrerCodeActivity;
import money.com.cwinvoice.activity.SettingLockActivity;
import money.com.cwinvoice.activity.SpecialEventActivity;
import money.com.cwinvoice.activity.TeamActivity;
import money.com.cwinvoice.activity.WebViewActivity;
import money.com.cwinvoice.service.AlarmService;
import org.json.JSONObject;
import server.StandInServer;

/**
 * Jobs 51-58 and 60-62: missions, referral, member settings, app lock, theme, the settings tab,
 * about, item photos and the in-app web pages, each reached from MainActivity.
 */
public class MissionsSettingsTest extends AppTestBase {

    /**
     * The tap-time map is static, so it outlives a single test in the same JVM; clearing it here
     * keeps a tap left over from an earlier test from making this test's first tap look too quick
     * and be ignored.
     */
    @Before
    public void freshProcess() {
        // A new process: no tap counted yet.
        later();
    }

    /**
     * Sets up the logged-in state in preferences and makes sure the server has an account for this
     * token.
     */
    private void login(String token) {
        // Creates the account or returns the existing one; later calls with the same token must
        // give back the same object, since tests change its fields and assert on them.
        server.account(token);
        AppHelper.putBooleanPref(app, "LoginState", true);
        // The token is stored only in its encrypted form, under the key the app reads the access
        // token from.
        AppHelper.putStringPref(app, "keyCWC_access_token", StringCipher.encryptAes("", token));
    }

    /** A tap well after the last one (the screens ignore taps in quick succession). */
    private static void later() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(AppHelper.class, "lastTapTimes")).clear();
    }

    /** Scrolls the settings tab until row shows, then taps it there with a finger. */
    private static void reach(SettingFragment s, View row) {
        // Passing true makes the scroll happen at once, so the row is in the visible area when the
        // finger lands on its on-screen place; a row below the fold would not get the touch.
        row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
        // Runs the layout pass the scroll posts, so the row's screen position is current before
        // the touch.
        idle();
        // Clears tap times so a tap made right after the previous row's tap, as in the loop over
        // event rows, is not thrown away as quick succession.
        later();
        finger(s.getView(), row);
    }

    private static SettingFragment settings(MainActivity main) {
        // Page 4 of the pager is the settings tab, the page result 716 also switches to.
        main.viewPager.setCurrentItem(4);
        // Lets the pager create and attach the fragment before findTab looks it up.
        idle();
        return main.findTab(SettingFragment.class);
    }

    /** The scan tab's counters, then the mission offer. */
    private static void openMissions(MainActivity main) {
        // The counters open a dialog; its iv_main view starts the mission list for a result,
        // request 700 in the callers.
        main.captureFragment.pointLayout.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_main).performClick();
    }

    /** Taps a cell of the settings menu (0 member, 1 referral, 2 lock, 3 about). */
    private static Intent tapMenu(MainActivity main, int position) {
        SettingFragment s = settings(main);
        // The view, position and id passed are the cell and its index; the grid's item-click
        // listener starts the screen, which the shadow then hands back.
        s.menuGrid.performItemClick(s.menuGrid.getChildAt(position), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Failing here names a wrong route at once instead of starting an activity of the wrong
        // class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start, resume and makes the window visible, so views have sizes for
        // finger taps and drawing.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Settings tab, limited-mission card, a running limited mission: its page (request 7011). */
    private WebViewActivity openMissionPage(MainActivity main) throws Exception {
        // Builds a running limited mission: it started 60 s ago and ends 86400 s, one day, after
        // its start.
        StandInServer.Mission m = server.addMission("LM01", "limit_scan_10", "限時掃描十張", 20, false, 1, "once");
        // A path only; the page loads it prefixed with AppHelper.serverUrl.
        m.url = "/post/limit-scan-10";
        m.startAt = System.currentTimeMillis() / 1000 - 60;
        m.endAt = m.startAt + 86400;
        // Entrance card 0 opens missions v2 on its limited tab, whose fragment is tabFragments
        // index 0.
        settings(main).entranceList.getChildAt(0).performClick();
        MissionV2Activity v2 = open(MissionV2Activity.class, shadowOf(main).getNextStartedActivity());
        LimitationMissionFragment limited = (LimitationMissionFragment) v2.tabFragments.get(0);
        // The list fills from the server asynchronously, so the wait precedes the tap on its first
        // row.
        idleUntil(() -> limited.missionList.getChildCount() > 0);
        limited.missionList.getChildAt(0).performClick();
        // The page is started for a result with request code 7011.
        ShadowActivity.IntentForResult page = shadowOf(v2).getNextStartedActivityForResult();
        assertEquals(7011, page.requestCode);
        // Drops the matching plain start from v2's list so a later getNextStartedActivity on v2
        // does not return this page.
        shadowOf(v2).getNextStartedActivity();
        return open(WebViewActivity.class, page.intent);
    }

    /** A finger drawn over the dots (row * 3 + column) of the pattern view. */
    private static void draw(PatternLockView view, int... dots) {
        // The pattern is a centred square grid of 3 by 3 cells; for a 300 by 360 view, cell = 100,
        // left = 0, top = 30, and dot 5 (row 1, column 2) lands at x = 250, y = 180.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - 3 * cell) / 2f, top = (view.getHeight() - 3 * cell) / 2f;
        // All events share one timestamp; the view follows the positions, not the timing.
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < dots.length; i++) {
            x = left + cell * (dots[i] % 3 + 0.5f);
            y = top + cell * (dots[i] / 3 + 0.5f);
            // Only the first point is a DOWN; the rest are MOVEs, so the dots join into one stroke
            // in the given order.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The UP at the last point ends the stroke, which is when the pattern listener gets the
        // finished pattern.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Runs work the listener posts, such as hint changes and dialog dismissal, before callers
        // assert.
        idle();
    }

    /** The pattern-lock dialog of the start-up. */
    private static Dialog lockDialog() {
        Dialog lock = null;
        // Keeps the last shown dialog that contains a pattern view; returns null if none does.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            lock = d.findViewById(R.id.pattern_lock_view) != null ? d : lock;
        }
        return lock;
    }

    /** Runs the main looper, its clock going on with the real one, until done holds. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 800 rounds of 25 ms, about 20 s; on timeout it returns without failing, so
        // callers assert afterwards.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            // A real sleep lets background threads, such as server calls, progress between looper
            // runs.
            Thread.sleep(25);
            // Advances the main looper's clock by the same 25 ms so delayed messages, such as
            // toasts posted after a reply, run in step with real time.
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
    }

    /** Presses a button of the latest alert. */
    private static void press(int which) {
        // The latest dialog may be a framework or an androidx AlertDialog; any other kind fails
        // with a ClassCastException.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        idle();
    }

    private static String b64(String text) throws Exception {
        // Base64 without line breaks, then URL-encoded, since base64 output may hold +, / and =,
        // which have meaning in a query string.
        return URLEncoder.encode(Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
    }

    private static int colorOf(View view) {
        // Only a plain colour background works; any other drawable fails with a
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    // job 51

    /** Scan tab counters -> mission list (700) -> tapped "scan" mission closes with 711 -> scan tab. */
    @Test
    public void missionFromScanTabRoutesResultToScanTab() throws Exception {
        login("tk1");
        // One daily and one lifetime mission so both lists get a row; the test waits for both.
        server.addMission("G4E3", "daily_achieves_scan", "每日掃描發票", 5, false, 1, "day").appPath = "scan";
        server.addMission("M2", "life_card", "新增會員卡", 3, false, 1, "life").appPath = "membercard";
        MainActivity main = startMain();
        openMissions(main);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request 700 is the code MainActivity later receives the mission result under.
        assertEquals(700, started.requestCode);

        MissionActivity missions = open(MissionActivity.class, started.intent);
        idleUntil(() -> missions.dailyList.getChildCount() > 0 && missions.lifeList.getChildCount() > 0);
        assertEquals("每日掃描發票", ((TextView) missions.dailyList.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        missions.dailyList.getChildAt(0).performClick();
        // A mission whose appPath is scan finishes the list at once with result 711.
        assertTrue(missions.isFinishing());
        assertEquals(711, shadowOf(missions).getResultCode());

        // Leaving the pager on page 2 first makes the move to page 0 at the end proof that result
        // 711 caused it.
        main.viewPager.setCurrentItem(2);
        shadowOf(main).receiveResult(started.intent, 711, null);
        idle();
        assertEquals(0, main.viewPager.getCurrentItem());
    }

    /** A used-up mission ignores the tap; the other codes open their tab or screen. */
    @Test
    public void usedUpMissionStaysAndOtherCodesOpenTheirScreens() throws Exception {
        login("tk1");
        server.addMission("M3", "life_map", "逛地圖", 3, false, 1, "life").appPath = "map";
        // A claim recorded for M3 makes it the used-up mission the test expects to ignore taps.
        server.account("tk1").claims.put("M3", 1);
        server.addMission("M4", "life_card", "新增會員卡", 3, false, 1, "life").appPath = "membercard";
        MainActivity main = startMain();
        openMissions(main);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        MissionActivity missions = open(MissionActivity.class, request);
        idleUntil(() -> missions.lifeList.getChildCount() > 1);
        // The server's row order is not fixed, so the used-up mission's row index is looked up by
        // its title.
        int done = "逛地圖".equals(missions.lifeMissions.get(0).getTitle()) ? 0 : 1;
        missions.lifeList.getChildAt(done).performClick();
        // A tap on the used-up row leaves the list open, unlike the scan mission above.
        assertFalse(missions.isFinishing());
        // The done mission's row, reused for the open one, shows its 去完成 button again.
        MissionAdapter.MissionViewHolder row = (MissionAdapter.MissionViewHolder) missions.lifeList.getChildViewHolder(missions.lifeList.getChildAt(done));
        // The used-up row hides its button.
        assertEquals(View.GONE, row.goCard.getVisibility());
        // Rebinding the same holder to the other, open mission is the recycling case the button
        // must come back in.
        missions.lifeAdapter.onBindViewHolder(row, 1 - done);
        assertEquals(View.VISIBLE, row.goCard.getVisibility());

        // Result codes traced here: 716 gives page 4; 282 page 3 with the carrier fragment's inner
        // page 1; 296 starts MapsActivity under 842; 937 and 560 start member settings with
        // setName or setAvator; 713 starts nothing.
        shadowOf(main).receiveResult(request, 716, null);
        assertEquals(4, main.viewPager.getCurrentItem());
        shadowOf(main).receiveResult(request, 282, null);
        assertEquals(3, main.viewPager.getCurrentItem());
        assertEquals(1, main.findTab(ElectronicCarrierFragment.class).viewPager.getCurrentItem());
        shadowOf(main).receiveResult(request, 296, null);
        ShadowActivity.IntentForResult map = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MapsActivity.class.getName(), map.intent.getComponent().getClassName());
        assertEquals(842, map.requestCode);
        shadowOf(main).receiveResult(request, 937, null);
        ShadowActivity.IntentForResult name = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingFragment.REQUEST_MEMBER_SETTING, name.requestCode);
        assertTrue(name.intent.getBooleanExtra("setName", false));
        shadowOf(main).receiveResult(request, 560, null);
        assertTrue(shadowOf(main).getNextStartedActivityForResult().intent.getBooleanExtra("setAvator", false));
        shadowOf(main).receiveResult(request, 713, null);
        // Result 713 starts nothing and leaves the pager on page 3, where 282 put it.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(3, main.viewPager.getCurrentItem());
    }

    // job 52, 62

    /** Settings cards open missions v2 on their tab; an achievement closes with its code, a limited mission's page on /invoice/close. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the word 返回 measured as drawn, so it must fit its key
    public void missionsV2TabsAchievementRouteAndMissionPageClose() throws Exception {
        login("tk1");
        server.addMission("G4E3", "daily_achieves_scan", "每日掃描發票", 5, false, 1, "day").appPath = "scan";
        MainActivity main = startMain();
        // Entrance card 1 opens missions v2 on page 1, the achievements tab.
        settings(main).entranceList.getChildAt(1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(700, started.requestCode);
        MissionV2Activity v2 = open(MissionV2Activity.class, started.intent);
        assertEquals(1, v2.viewPager.getCurrentItem());
        AchievementFragment achievements = (AchievementFragment) v2.tabFragments.get(1);
        idleUntil(() -> achievements.dailyRecycler.getChildCount() > 0);
        achievements.dailyRecycler.getChildAt(0).performClick();
        // An achievement with appPath scan finishes v2 with result 711, the same code the mission
        // list uses.
        assertEquals(711, shadowOf(v2).getResultCode());
        main.viewPager.setCurrentItem(2);
        shadowOf(main).receiveResult(started.intent, 711, null);
        assertEquals(0, main.viewPager.getCurrentItem());
        // v2 is reopened from the same intent to check its back key on a fresh screen.
        MissionV2Activity again = open(MissionV2Activity.class, started.intent);
        TextView back = shownText(again.getWindow().getDecorView(), "返回");
        // The back word must be measured within the icon's left and right bounds, which needs the
        // native graphics mode set on this test.
        assertTrue(back.getLeft() >= again.backIcon.getLeft() && back.getRight() <= again.backIcon.getRight());
        finger(again.getWindow().getDecorView(), back);
        assertTrue(again.isFinishing());

        WebViewActivity page = openMissionPage(main);
        assertEquals("任務專區", page.titleText.getText().toString());
        assertEquals(AppHelper.serverUrl + "/post/limit-scan-10", shadowOf(page.webView).getLastLoadedUrl());
        // The close path on the server returns true, so the web view does not load it, and the
        // page finishes with RESULT_OK.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, AppHelper.serverUrl + "/invoice/close"));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    /** A limited-mission card that showed a mission of another status shows a running mission's dates. */
    @Test
    public void limitedMissionCardBoundAgainShowsTheDates() throws Exception {
        MainActivity main = startMain();
        long now = System.currentTimeMillis() / 1000;
        List<LimitationMissionItem> missions = new ArrayList<>();
        // Two items: status 2 first, then status 1, both with the same one-day window from now.
        for (int status : new int[]{2, 1}) {
            missions.add(new LimitationMissionItem(new JSONObject().put("id", "LM0" + status).put("title", "限時掃描")
                    .put("url", "/post/limit").put("img", "").put("status", status).put("is_attended", 0).put("total_times", 3)
                    .put("start_at", now).put("end_at", now + 86400).put("last_update_time", now)));
        }
        LimitationMissionAdapter adapter = new LimitationMissionAdapter(main, missions);
        // A FrameLayout parent lets the card's layout be inflated with layout params.
        LimitationMissionAdapter.MissionViewHolder card = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        adapter.onBindViewHolder(card, 0);
        // Binding index 1 into the holder already bound to index 0 is the reuse case; the date row
        // must come back visible with its text.
        adapter.onBindViewHolder(card, 1);
        assertEquals(View.VISIBLE, card.activityTime.getVisibility());
        assertTrue(card.activityTime.getText().toString().startsWith("活動時間:"));
    }

    /** Links in an app web page: intent links to their app or its store page, others in place; a load error reloads or leaves. */
    @Test
    public void webPageRoutesLinksAndHandlesLoadErrors() throws Exception {
        WebViewActivity page = openMissionPage(startMain());
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        String pageUrl = shadowOf(page.webView).getLastLoadedUrl();

        // An intent link with a package: the client takes it over and returns true.
        assertTrue(client.shouldOverrideUrlLoading(page.webView,
                "intent://msg#Intent;scheme=line;package=jp.naver.line.android;action=android.intent.action.VIEW;end"));
        // The next start is the store page for that link's package.
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(page).getNextStartedActivity().getDataString());
        // Other server pages are also taken over but loaded in the same web view.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, AppHelper.serverUrl + "/post/other"));
        assertEquals(AppHelper.serverUrl + "/post/other", shadowOf(page.webView).getLastLoadedUrl());

        // Error -2 with the failing page's URL hides the web view and shows an alert.
        client.onReceivedError(page.webView, -2, "net::ERR_NAME_NOT_RESOLVED", pageUrl);
        assertEquals(View.INVISIBLE, page.webView.getVisibility());
        // The positive button reloads and shows the web view, and the page stays open.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, page.webView.getVisibility());
        assertFalse(page.isFinishing());
        client.onReceivedError(page.webView, -2, "net::ERR_NAME_NOT_RESOLVED", pageUrl);
        // After a second error, the negative button closes the page.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page.isFinishing());
    }

    // job 61

    /** A page URL with a reminder schedules AlarmService, which posts it with its title and body. */
    @Test
    public void webPageReminderIsPostedByAlarmService() throws Exception {
        WebViewActivity page = openMissionPage(startMain());
        // Seconds since the epoch, 60 s ahead; the alarm is set in milliseconds, so at * 1000.
        long at = System.currentTimeMillis() / 1000 + 60;
        String url = AppHelper.serverUrl + "/post/limit-scan-10?localnotifytimestamp=" + at
                + "&localnotifytitle=" + b64("發票開獎了") + "&localnotifybody=" + b64("快來對獎！");
        // Reading the reminder happens in onPageStarted, from the localnotify query parameters of
        // the URL.
        shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, url, null);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at * 1000, alarm.getTriggerAtMs());
        // The alarm's pending intent targets AlarmService with the reminder carried in it.
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        // Starting the service by hand, flags 0 and start id 1, is what makes it post the
        // notification under NOTIFICATION_ID.
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AlarmService.NOTIFICATION_ID);
        // Title and body arrive base64-decoded from the URL parameters.
        assertEquals("發票開獎了", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("快來對獎！", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    // job 53

    /** Own code shown, copied and shared, own code refused, a friend's code accepted (input row hidden), the referred friends listed. */
    @Test
    public void referralShowsCodeAcceptsFriendsCodeAndListsReferees() throws Exception {
        login("tk1");
        // tk2 is the friend whose code is entered later; tk3 is the referee listed.
        StandInServer.Account friend = server.account("tk2");
        StandInServer.Account referee = server.account("tk3");
        referee.name = "小華";
        // One follower makes the friend count read 1.
        server.account("tk1").followers.add(referee);
        MainActivity main = startMain();
        ReferrerCodeActivity referral = open(ReferrerCodeActivity.class, tapMenu(main, 1));
        // Not referred: the input button and the half share button, with no full share button or entry row.
        assertTrue(referral.inputButton.isShown() && referral.lineShareHalf.isShown());
        assertFalse(referral.lineShareFull.isShown() || referral.inputLayout.isShown());
        // The code is filled from a server reply, so the check waits for it before asserting.
        idleUntil(() -> "CW00001".contentEquals(referral.referrerCodeText.getText()));
        assertEquals("CW00001", referral.referrerCodeText.getText().toString());
        assertEquals("已推薦朋友：1", referral.friendAmountText.getText().toString());
        // A tap on the code puts it on the clipboard as the primary clip's first item.
        referral.referrerCodeText.performClick();
        assertEquals("CW00001", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        referral.lineShareHalf.performClick();
        assertTrue(shadowOf(referral).getNextStartedActivity().getDataString().startsWith("line://msg/text/?"));
        // Clears tap times so the input button's tap right after the share is not dropped.
        later();

        // Their own code is refused with the server's message; the row stays for another code.
        referral.inputButton.performClick();
        // Opening the input row shows the send icon.
        assertTrue(referral.sendCodeIcon.isShown());
        // A tap on the background closes the row and brings the share and input buttons back.
        referral.mainLayout.performClick();
        // A tap on the background hides the row again.
        assertFalse(referral.inputLayout.isShown());
        assertTrue(referral.inputButton.isShown() && referral.lineShareHalf.isShown());
        referral.inputButton.performClick();
        // The row's label is shown with text when the row is reopened.
        assertTrue(referral.friendCodeLabel.isShown() && referral.friendCodeLabel.length() > 0);
        referral.referrerCodeInput.setText("CW00001");
        referral.sendCodeIcon.performClick();
        // The refusal comes from a server reply, so real time and the looper run together until
        // the toast shows.
        waitFor(() -> ShadowToast.showedToast("不能輸入自己的推薦碼"));
        assertTrue(ShadowToast.showedToast("不能輸入自己的推薦碼"));
        // After a refusal the entry row stays visible for another code.
        assertEquals(View.VISIBLE, referral.inputLayout.getVisibility());
        later();
        referral.referrerCodeInput.setText(friend.code());
        referral.sendCodeIcon.performClick();
        idleUntil(() -> referral.inputLayout.getVisibility() == View.GONE);
        // The server records the friend's code as the one that referred tk1.
        assertEquals(friend.code(), server.account("tk1").referredBy);
        // A success dialog follows the accepted code.
        assertTrue(referral.referrerDialog.dialog.isShowing());
        // The dialog's share key carries its word: a finger on LINE分享 shares.
        View done = referral.referrerDialog.dialog.getWindow().getDecorView();
        finger(done, shownText(done, "LINE分享"));
        assertTrue(shadowOf(referral).getNextStartedActivity().getDataString().startsWith("line://msg/text/?"));

        // Tapping the friend count opens RefereeActivity listing the followers.
        referral.friendAmountText.performClick();
        RefereeActivity referees = open(RefereeActivity.class, shadowOf(referral).getNextStartedActivity());
        RefereeAdapter.RefereeViewHolder row = (RefereeAdapter.RefereeViewHolder) referees.refereeList.findViewHolderForAdapterPosition(0);
        assertEquals("小華", row.name.getText().toString());
    }

    // job 54

    /** Nickname and avatar saved on the server and handed to MainActivity, which the next screen shows; then logout. */
    @Test
    public void memberSettingsSaveNameAndAvatarForMainActivity() throws Exception {
        login("tk1");
        // The avatars come with the user data the start fetches.
        MainActivity main = startMain();
        // The avatars come stored in the avaArray preference from the start's fetch; the test
        // waits until they are there.
        idleUntil(() -> AppHelper.getStringPref(app, "avaArray", "").contains("貓"));
        // A null view is enough for this listener, which goes by position 0, the member cell.
        settings(main).menuGrid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingFragment.REQUEST_MEMBER_SETTING, started.requestCode);
        MemberSettingActivity member = open(MemberSettingActivity.class, started.intent);

        member.memberNameCV.performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) nameDialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).setText("小明");
        // The positive button sends the name; the field, a toast and the server account all show
        // it after the reply.
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> "小明".contentEquals(member.memberName.getText()));
        assertTrue(ShadowToast.showedToast("修改設定成功"));
        assertEquals("小明", server.account("tk1").name);

        member.memberAvatorCV.performClick();
        Dialog avatars = ShadowDialog.getLatestDialog();
        GridView grid = avatars.findViewById(R.id.gv);
        // Grid position 1 is saved as avatar 2 on the server and stored as avatorUrl
        // "/img/avatar/2.png".
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        avatars.findViewById(R.id.tv_ok).performClick();
        idleUntil(() -> server.account("tk1").avatar == 2);
        assertEquals(2, server.account("tk1").avatar);
        assertEquals("/img/avatar/2.png", AppHelper.getStringPref(app, "avatorUrl", ""));

        // Back finishes with RESULT_OK and a result intent, which main receives next.
        member.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(member).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(member).getResultIntent());
        // The screen reopened from the menu shows the new name and avatar number, handed over by
        // MainActivity.
        MemberSettingActivity again = open(MemberSettingActivity.class, tapMenu(main, 0));
        assertEquals("小明", again.memberName.getText().toString());
        assertEquals(2, again.avatorNum);

        // Logout confirmed there reaches MainActivity, which logs out.
        later();
        again.logoutCV.performClick();
        // Confirming logout finishes the screen with a logout extra in its result.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("logout", false));
        // The request intent is taken from main's for-result list and the member screen's own
        // result is delivered to main, which then logs out.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        assertFalse(UserSession.isLoggedIn(app));
    }

    // job 55

    /** Lock switched on in settings, pattern drawn twice, asked for at the next start. */
    @Test
    public void lockPatternSetInSettingsIsAskedAtNextStart() {
        MainActivity main = startMain();
        // The controller is kept so the lock screen can be paused and resumed later to refresh its
        // switch.
        ActivityController<LockActivity> lockController = Robolectric.buildActivity(LockActivity.class, tapMenu(main, 2)).setup();
        LockActivity lock = lockController.get();
        assertFalse(lock.lockSwitch.isChecked());
        // Switching on starts SettingLockActivity in Setting mode rather than changing the stored
        // pattern itself.
        lock.lockSwitch.performClick();
        Intent setting = shadowOf(lock).getNextStartedActivity();
        assertEquals("Setting", setting.getStringExtra("Mode"));
        SettingLockActivity set = open(SettingLockActivity.class, setting);
        // Dots 0, 1, 2 then 5: the top row, then the middle of the right column; stored as the
        // digits joined, "0125".
        draw(set.patternLockView, 0, 1, 2, 5);
        assertEquals("請再繪製一次", set.hintText.getText().toString());
        // The second, matching drawing stores the pattern and finishes the setting screen.
        draw(set.patternLockView, 0, 1, 2, 5);
        assertTrue(set.isFinishing());
        assertEquals("0125", AppHelper.getStringPref(app, "key_user_lock_number", ""));
        // Resuming reads the stored pattern, turning the switch on and showing the change row.
        lockController.pause().resume();
        assertTrue(lock.lockSwitch.isChecked());
        assertEquals(View.VISIBLE, lock.changeCodeLayout.getVisibility());

        // A stored pattern makes the next start blur the screen and show the lock dialog.
        MainActivity next = startMain();
        assertTrue(next.blurScreenVisible);
        Dialog lockDialog = lockDialog();
        PatternLockView pattern = lockDialog.findViewById(R.id.pattern_lock_view);
        // 012 is not the stored 0125, so the dialog asks to try again and stays.
        draw(pattern, 0, 1, 2);
        assertEquals("再試一次", ((TextView) lockDialog.findViewById(R.id.tv_title)).getText().toString());
        // The right pattern dismisses the dialog and removes the blur.
        draw(pattern, 0, 1, 2, 5);
        assertFalse(lockDialog.isShowing());
        assertFalse(next.blurScreenVisible);
    }

    /** Change asks for the old pattern first; two different new drawings start over; off clears it. */
    @Test
    public void lockChangeChecksOldPatternAndSwitchOffClearsIt() {
        // A pattern stored before the start, so the start asks for it.
        AppHelper.putStringPref(app, "key_user_lock_number", "0125");
        MainActivity main = startMain();
        // Unlocks the start-up dialog first so later taps reach the main screen.
        draw((PatternLockView) lockDialog().findViewById(R.id.pattern_lock_view), 0, 1, 2, 5);
        ActivityController<LockActivity> lockController = Robolectric.buildActivity(LockActivity.class, tapMenu(main, 2)).setup();
        LockActivity lock = lockController.get();
        // Opening with a pattern set shows the switch on and starts nothing.
        assertTrue(lock.lockSwitch.isChecked());
        assertNull(shadowOf(lock).getNextStartedActivity());
        lock.changeCodeLayout.performClick();
        Intent change = shadowOf(lock).getNextStartedActivity();
        assertEquals("Change", change.getStringExtra("Mode"));
        SettingLockActivity set = open(SettingLockActivity.class, change);
        // Change mode first asks for the old pattern; 345 is wrong and gets the retry hint.
        draw(set.patternLockView, 3, 4, 5);
        assertEquals("再試一次", set.hintText.getText().toString());
        // The right old pattern moves on to asking for a new one.
        draw(set.patternLockView, 0, 1, 2, 5);
        assertEquals("請繪製新的密碼圖形", set.hintText.getText().toString());
        draw(set.patternLockView, 6, 7, 8);
        // Two different new drawings, 678 then 642, reset the flow to the first drawing.
        draw(set.patternLockView, 6, 4, 2);
        assertEquals("兩次圖形不同，請重新繪製", set.hintText.getText().toString());
        draw(set.patternLockView, 6, 7, 8);
        draw(set.patternLockView, 6, 7, 8);
        // Two matching drawings store the new pattern as "678".
        assertEquals("678", AppHelper.getStringPref(app, "key_user_lock_number", ""));

        lockController.pause().resume();
        lock.lockSwitch.performClick();
        // The default "x" tells a stored empty value apart from a missing key; switching off
        // stores the empty value.
        assertEquals("", AppHelper.getStringPref(app, "key_user_lock_number", "x"));
        assertEquals(View.GONE, lock.changeCodeLayout.getVisibility());
        // With the pattern cleared, the next start shows no blur.
        assertFalse(startMain().blurScreenVisible);
    }

    // job 56

    /** A theme picked in settings colours the settings toolbar and every screen opened after. */
    @Test
    public void themeFromSettingsColoursTheToolbars() {
        MainActivity main = startMain();
        SettingFragment s = settings(main);
        ((RadioButton) s.themeGroup.getChildAt(0)).performClick();
        // The default 1 in the read shows that index 0 was written, not merely the default
        // returned.
        assertEquals(0, AppHelper.getIntPref(app, "default_theme_index", 1));
        int blue = ContextCompat.getColor(app, R.color.colorPrimaryBlue);
        assertEquals(blue, colorOf(s.toolbar));
        // A screen opened after the choice reads the stored index for its toolbar.
        assertEquals(blue, colorOf(open(LockActivity.class, tapMenu(main, 2)).toolbar));
        s.entranceList.getChildAt(0).performClick();
        assertEquals(blue, colorOf(open(MissionV2Activity.class, shadowOf(main).getNextStartedActivity()).toolbarLayout));

        // An index outside 0-3 is put back to pink by the next screen that reads it.
        AppHelper.putIntPref(app, "default_theme_index", 7);
        s.entranceList.getChildAt(1).performClick();
        MissionV2Activity v2 = open(MissionV2Activity.class, shadowOf(main).getNextStartedActivity());
        // The screen that read 7 stored 1 in its place, and 1 is pink.
        assertEquals(1, AppHelper.getIntPref(app, "default_theme_index", 7));
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimaryPink), colorOf(v2.toolbarLayout));
    }

    // job 57

    /** Start page, sound and scanner chosen on the settings tab hold at the next start; events open in SpecialEventActivity, with the app's routes. */
    @Test
    public void settingsTabPrefsHoldAtNextStartAndEventsOpen() throws Exception {
        String[] events = {"發票抽獎", "載具歸戶禮", "雲端發票集點", "跨年活動"};
        for (int i = 0; i < events.length; i++) {
            // Four events with server paths /post/event-1 to /post/event-4, in order.
            server.addEvent(2, events[i], "/post/event-" + (i + 1), 1);
        }
        server.addSettingLink("常見問題", "/post/faq", true);
        // The stored scanner before the start is Zxing, so choosing button 0 shows a change.
        AppHelper.putStringPref(app, "Scanner", "Zxing");
        MainActivity main = startMain();
        SettingFragment s = settings(main);
        // The scan tab takes the engine chosen here without a restart.
        ((RadioButton) s.scannerGroup.getChildAt(0)).performClick();
        // Button 0 sets CaptureFragment's static visionMode at once.
        assertTrue(CaptureFragment.visionMode);
        assertTrue(s.soundSwitch.isChecked());
        ((RadioButton) s.pageGroup.getChildAt(1)).performClick();
        s.soundSwitch.performClick();
        ((RadioButton) s.scannerGroup.getChildAt(1)).performClick();
        ((RadioButton) s.soundPackGroup.getChildAt(0)).performClick();
        // Sound pack button 0 is stored as index 0; the default 1 in the read shows it was
        // written.
        assertEquals(0, AppHelper.getIntPref(app, "default_sound_index", 1));
        // Scanner button 1 stores Zxing back.
        assertEquals("Zxing", AppHelper.getStringPref(app, "Scanner", ""));

        idleUntil(() -> s.eventList.getChildCount() > 0);
        ImageView picture = s.eventList.getChildAt(0).findViewById(R.id.iv_bg);
        idleUntil(() -> picture.getDrawable() != null);
        assertNotNull(picture.getDrawable());
        // Every event row is laid out on a 640 dp screen, and each, scrolled to, takes a finger's tap.
        assertEquals(events.length, s.eventList.getChildCount());
        for (int i = 0; i < events.length; i++) {
            // Each row is scrolled into view and tapped with a finger; its start carries the full
            // URL and the title.
            reach(s, s.eventList.getChildAt(i));
            Intent event = shadowOf(main).getNextStartedActivity();
            assertEquals(SpecialEventActivity.class.getName(), event.getComponent().getClassName());
            // The event's path is prefixed with AppHelper.serverUrl.
            assertEquals(AppHelper.serverUrl + "/post/event-" + (i + 1), event.getStringExtra("KEYS_URL"));
            assertEquals(events[i], event.getStringExtra("KEYS_TITLE"));
        }

        // The link rows come from the server, below the events, and open with the device's uuid.
        idleUntil(() -> s.linkList.getChildCount() > 0);
        assertEquals("常見問題", ((TextView) s.linkList.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        reach(s, s.linkList.getChildAt(0));
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        // The link's URL carries the device uuid as its uuid query parameter.
        assertEquals(AppHelper.getDeviceUuid(app), Uri.parse(link.getStringExtra("url")).getQueryParameter("uuid"));

        MainActivity next = startMain();
        // The next start opens on page 1, the start page chosen above.
        assertEquals(1, next.viewPager.getCurrentItem());
        // The sound switch's off state reaches the scan tab at the next start.
        assertFalse(next.captureFragment.soundEnabled);
        assertFalse(settings(next).soundSwitch.isChecked());
    }

    // job 58

    /** About: the site link, the team page, and five quick taps on the version offer the database by mail. */
    @Test
    public void aboutLinksTeamAndDatabaseBackup() {
        MainActivity main = startMain();
        AboutUsActivity about = open(AboutUsActivity.class, tapMenu(main, 3));
        about.officialLayout.performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The site row opens an ACTION_VIEW intent for the site address.
        assertEquals("https://www.receipts.example/", site.getDataString());
        about.teamLayout.performClick();
        TeamActivity team = open(TeamActivity.class, shadowOf(about).getNextStartedActivity());
        team.backIcon.performClick();
        assertTrue(team.isFinishing());

        // Tap times are cleared once only, so the five version taps below fall within the
        // quick-succession window that counts them.
        later();
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) {
            about.appVersionLayout.performClick();
        }
        // Four quick taps show no new dialog: the latest is the same object as before.
        assertTrue(before == ShadowDialog.getLatestDialog());
        // The fifth quick tap shows the mail-the-database question.
        about.appVersionLayout.performClick();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否寄送'發票集點王'資料庫檔案給開發人員？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Confirming starts a chooser whose mail intent streams a file of the same length as the
        // mydata010.db database.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri db = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getDatabasePath("mydata010.db").length(), new File(db.getPath()).length());
    }

    // job 60

    /** A web page's item-runner link: barcode typed, photo taken and saved, category chosen, uploaded; back to the event page. */
    @Test
    public void itemPhotoFromWebLinkIsUploaded() throws Exception {
        login("tk1");
        WebViewActivity page = openMissionPage(startMain());
        // An item-runner upload link takes the item name, classifier_id, section and seller ban
        // from its query, and opens the scan screen with the name.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, AppHelper.serverUrl
                + "/item-runner/upload?name=" + URLEncoder.encode("鮮乳", "UTF-8") + "&classifier_id=3&section=A&seller_parent_ban=23456789");
        BarcodeEventScanActivity scan = open(BarcodeEventScanActivity.class, shadowOf(page).getNextStartedActivity());
        assertEquals("鮮乳", scan.tv_itemName.getText().toString());
        // Manual entry instead of scanning: the typed barcode goes on to the photo screen.
        scan.btn_input.performClick();
        BarcodeEventInputActivity input = open(BarcodeEventInputActivity.class, shadowOf(scan).getNextStartedActivity());
        ((EditText) input.findViewById(R.id.et_number)).setText("4710088412345");
        input.findViewById(R.id.btn_yes).performClick();
        BarcodeEventTakePicActivity take = open(BarcodeEventTakePicActivity.class, shadowOf(input).getNextStartedActivity());
        assertEquals("條碼：4710088412345", take.tv_itemBarcode.getText().toString());

        // A back camera; the surface comes up, the camera opens; the shutter, then the camera's JPEG.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The fake surface holder does not create a surface by itself, so its callbacks are called
        // here to start the camera.
        for (SurfaceHolder.Callback cb : shadowOf(take.mPreview.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(take.mPreview.surfaceView.getHolder());
        }
        // Clears tap times so the shutter tap is not dropped.
        later();
        View shutter = take.getWindow().getDecorView();
        assertNull(shownText(shutter, "上傳")); // nothing to upload or retake before the shot
        assertNull(shownText(shutter, "重拍"));
        finger(shutter, shownText(shutter, "拍照"));
        Camera camera = take.cameraSource.camera;
        // The JPEG callback the app handed to takePicture is read from the camera by reflection,
        // to be called with the test's bytes.
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
        // Taken with the phone on its side: a landscape JPEG whose EXIF says it is upright as it is.
        BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        File shot = File.createTempFile("shot", ".jpg");
        ImageIO.write(photo, "jpg", shot);
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
        exif.saveAttributes();
        byte[] bytes = java.nio.file.Files.readAllBytes(shot.toPath());
        // A file where the photo's folder goes: nothing is saved, and the camera comes back with nothing to upload.
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "CWInvoice");
        assertTrue(folder.createNewFile());
        jpeg.onPictureTaken(bytes, camera);
        idleUntil(() -> ShadowToast.showedToast("拍照失敗，請重新再試"));
        assertEquals(View.GONE, take.btn_upload.getVisibility());
        // With the blocking file gone, the same bytes are saved as pic1.jpg in the folder.
        assertTrue(folder.delete());
        jpeg.onPictureTaken(bytes, camera);
        File saved = new File(android.os.Environment.getExternalStorageDirectory(), "/CWInvoice/pic1.jpg");
        idleUntil(() -> take.iv_pic.getVisibility() == View.VISIBLE && saved.length() > 0);
        assertEquals(View.VISIBLE, take.btn_upload.getVisibility());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        // The saved photo is still wider than tall, so it was not rotated.
        assertTrue(size.outWidth > size.outHeight); // kept as taken, not turned
        assertNull(shownText(shutter, "拍照")); // the shutter's word goes with it

        take.btn_upload.performClick();
        // The upload shows a category dialog; the rl_book row is chosen and then confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_book).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait excludes it and ends at the result
        // alert.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        Map<String, Object> upload = server.itemUploads.get(0);
        assertEquals("4710088412345", upload.get("sku"));
        assertEquals("鮮乳", upload.get("name"));
        // The category is 5, not the link's classifier_id of 3, so it follows the row chosen in
        // the dialog.
        assertEquals("5", upload.get("cate"));
        assertEquals("A", upload.get("section"));
        // The uploaded picture has exactly the saved file's length.
        assertEquals((int) saved.length(), upload.get("picture_bytes"));
        android.app.AlertDialog done = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("此條碼已提交審核", shadowOf(done).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent back = shadowOf(take).getNextStartedActivity();
        assertEquals(SpecialEventActivity.class.getName(), back.getComponent().getClassName());
        // Back to the event page with exactly CLEAR_TOP and SINGLE_TOP, so an event page already
        // on the stack is reused.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    /** Scanned codes: invalid ones are dropped, the first good one opens the photo step; "no barcode" is reported. */
    @Test
    public void itemScanDropsInvalidCodesAndReportsMissingBarcode() throws Exception {
        login("tk1");
        WebViewActivity page = openMissionPage(startMain());
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
                AppHelper.serverUrl + "/item-runner/upload?name=tea&classifier_id=3&section=A&seller_parent_ban=23456789");
        BarcodeEventScanActivity scan = open(BarcodeEventScanActivity.class, shadowOf(page).getNextStartedActivity());
        // The callback is built directly over the scan screen to feed it barcodes without a
        // camera.
        BarcodeScanCallback detected = new BarcodeScanCallback(scan);
        // None of these four values starts the photo step.
        for (String code : new String[]{"", "1234567890123456789012345678901", "AB*****12", "12345AB123456789012"}) {
            Barcode barcode = new Barcode();
            barcode.rawValue = code;
            detected.create(barcode);
        }
        assertNull(shadowOf(scan).getNextStartedActivity());
        Barcode good = new Barcode();
        good.rawValue = "4710088412345";
        detected.create(good);
        // The same good code twice starts the photo step only once; the second start is checked
        // absent below.
        detected.create(good);
        Intent takePic = shadowOf(scan).getNextStartedActivity();
        assertEquals(BarcodeEventTakePicActivity.class.getName(), takePic.getComponent().getClassName());
        assertEquals("4710088412345", takePic.getStringExtra("itemBarcode"));
        assertNull(shadowOf(scan).getNextStartedActivity());

        // The problem button opens a dialog; its top button reports the missing barcode to the
        // server with state "2" and the item name.
        finger(scan.getWindow().getDecorView(), shownText(scan.getWindow().getDecorView(), "遇到問題"));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_top)).performClick();
        idleUntil(() -> !server.itemUploads.isEmpty() && ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals("2", server.itemUploads.get(0).get("state"));
        assertEquals("tea", server.itemUploads.get(0).get("name"));
        // Confirming the result alert returns to SpecialEventActivity.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SpecialEventActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }
}
