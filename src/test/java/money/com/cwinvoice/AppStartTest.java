/*
 * Checks what MyApplication.onCreate leaves behind, since Robolectric creates the application from
 * the manifest before each test runs. The first test reads the application's own objects, the
 * database, the preference stores and the recorded broadcasts. The second calls
 * InstallReferrerTracker.parseReferrer directly with a URL-encoded referrer and reads back both
 * its result and the stored preference.
 */
package money.com.cwinvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

import app.feature.InstallReferrerTracker;
import app.feature.RecordDbHelper;
import app.prefs.AppUtil;
import money.com.cwinvoice.provider.MyWidgetProvider;

/** Jobs 1-3: MyApplication.onCreate, run by Robolectric from the manifest, reaches its end. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartSetsUpStorageWidgetAndPrizeDefaults() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        MyApplication application = (MyApplication) app;
        assertTrue(application.getClient() != null);
        assertTrue(MyApplication.httpClientBuilder != null);

        // Querying sqlite_master shows the table really exists in the database file.
        Cursor c = RecordDbHelper.getDatabase(app).rawQuery(
                "SELECT name FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", "rec_table"});
        assertEquals(1, c.getCount());
        c.close();

        assertTrue(app.getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE).getBoolean("fixed", false));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The getters default to true here, so these pass only if onCreate wrote false.
        assertFalse(prefs.getBoolean("scanner_force_switch", true));
        assertFalse(prefs.getBoolean("shouldCheckPrize", true));
        assertTrue(prefs.getBoolean("clean_default_cloud_prize_already", false));

        // Cloud-prize store: every period of this year reset except the current and adjacent one.
        SharedPreferences cloud = app.getSharedPreferences("cloud_prize", Context.MODE_PRIVATE);
        String current = AppUtil.getCurrentPeriod();
        assertFalse(cloud.contains("cloud:" + current + "_2000"));
        // year is the period without its last two characters, so the loop builds one key for each
        // even month of the current year.
        int year = Integer.parseInt(current.substring(0, current.length() - 2));
        boolean anyReset = false;
        for (String mm : new String[]{"02", "04", "06", "08", "10", "12"}) {
            anyReset |= "NO DATA".equals(cloud.getString("cloud:" + year + mm + "_500", null));
        }
        assertTrue(anyReset);

        // The widget update broadcast went to MyWidgetProvider.
        List<Intent> sent = Shadows.shadowOf(application).getBroadcastIntents();
        boolean widget = false;
        for (Intent i : sent) {
            // Both the update action and MyWidgetProvider as the target are required.
            widget |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                    && MyWidgetProvider.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(widget);

        // No store answers the install referrer here: nothing is marked as sent.
        assertFalse(prefs.getBoolean("referrer_sent", false));
    }

    @Test
    public void installReferrerWithAPercentSignInItsSourceIsStored() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A campaign named 50%off, its percent sign encoded once in the referrer.
        assertEquals("安裝(50%off)", InstallReferrerTracker.parseReferrer(prefs, "utm_source=50%25off&utm_medium=cpc"));
        assertEquals("安裝(50%off)", prefs.getString("referrer", ""));
    }
}
