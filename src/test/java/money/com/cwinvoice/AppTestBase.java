/*
 * Sets up each job test with a fresh server and gives it helpers that drive the UI through the
 * main looper. Before each test the static tap debounce map is emptied, the server is started and
 * AppHelper.serverUrl points at its port. After each test the server stops and the looper is
 * drained so late replies land in the right test. In between, tests start MainActivity, run posted
 * work, wait for background replies, tap views with real touch events and search the view tree for
 * shown text.
 */
package money.com.cwinvoice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import app.prefs.AppHelper;
import money.com.cwinvoice.activity.MainActivity;
import server.StandInServer;

/**
 * What the job tests share: the stand-in server on a free loopback port with the app's server
 * setting pointed at it, and MainActivity started the way the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    protected StandInServer server;
    protected MyApplication app;

    @Before
    public void startServer() throws Exception {
        // The tap debounce is static and runs on the real clock: a tap of an earlier test must not count.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(AppHelper.class, "lastTapTimes")).clear();
        server = new StandInServer();
        // start(0) returns the port it bound, which becomes the app's server address.
        AppHelper.serverUrl = "http://127.0.0.1:" + server.start(0);
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Requests still under way fail at once when the server stops; their replies are run here,
     * while this test's application is up, and not in the next test.
     */
    @After
    public void stopServer() throws InterruptedException {
        server.stop();
        // 20 rounds of 25 ms give late replies about half a second to post and run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            idle();
        }
    }

    protected MainActivity startMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (background requests post their replies there). */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 800 rounds of 25 ms, about 20 seconds. When time runs out it returns silently,
        // so the caller's next assertion reports the failure.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** A finger's tap at the middle of v, given to within, v's window or a screen of it: it reaches whatever lies on top there. */
    protected static void finger(View within, View v) {
        int[] at = new int[2], origin = new int[2];
        v.getLocationInWindow(at);
        within.getLocationInWindow(origin);
        // The centre of v in within's coordinates: v's window position minus within's, plus half
        // of v's size.
        float x = at[0] - origin[0] + v.getWidth() / 2f, y = at[1] - origin[1] + v.getHeight() / 2f;
        // a finger reaches only what is on the screen
        assertTrue(x >= 0 && x < within.getWidth() && y >= 0 && y < within.getHeight());
        long t = SystemClock.uptimeMillis();
        within.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, so the gesture stays a tap and not a long press.
        within.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The shown TextView under root that reads text, or null. */
    protected static TextView shownText(View root, String text) {
        // contentEquals compares the possibly styled text as a CharSequence, without turning it
        // into a String first.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // Depth-first in child order, so when several views show the same text the first one found
        // wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = shownText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
