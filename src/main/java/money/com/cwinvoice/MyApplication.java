/*
 * Application object that prepares process-wide state when the app starts. onCreate runs a fixed
 * sequence: server URL, security provider and TLS setup, a one-time deletion of three files in the
 * files directory, analytics, a one-time scanner preference switch, the InvoiceDao and
 * SoundPackManager held in client and storage, the shared static OkHttp builder, a widget refresh
 * broadcast, install tracking, a prize data reset and diagnostics. Failures in the TLS and file
 * steps are logged to Crashlytics, and startup carries on. Other code reaches client, storage and
 * the HTTP builder through the getters.
 */
package money.com.cwinvoice;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.feature.InstallReferrerTracker;
import app.invoice.task.InvoiceDao;
import app.invoice.task.SoundPackManager;
import app.prefs.AppHelper;
import app.prefs.Analytics;
import app.prefs.AppUtil;

import okhttp3.OkHttpClient;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import money.com.cwinvoice.helper.CloudPrizeHelper;
import money.com.cwinvoice.provider.MyWidgetProvider;

public class MyApplication extends MultiDexApplication {

    public final static String TAG = MyApplication.class.getSimpleName();
    /**
     * Shared by the whole process; onCreate replaces it, so any builder made earlier by
     * getHttpClientBuilder is discarded.
     */
    public static OkHttpClient.Builder httpClientBuilder;
    public SoundPackManager storage;
    public InvoiceDao client;

    /**
     * Creates the builder only when none exists, with a 60 second connect timeout. Once onCreate
     * has run, the field already holds its 15 second builder, so the 60 second branch applies only
     * to calls made before that. The same builder object goes to every caller, so settings one
     * caller adds are seen by all.
     */
    public static OkHttpClient.Builder getHttpClientBuilder() {
        if (httpClientBuilder == null) {
            httpClientBuilder = new OkHttpClient.Builder();
            httpClientBuilder.connectTimeout(60, TimeUnit.SECONDS);
            httpClientBuilder.writeTimeout(15, TimeUnit.SECONDS);
            httpClientBuilder.readTimeout(15, TimeUnit.SECONDS);
        }
        return httpClientBuilder;
    }

    /**
     * Loads the default prize data before resetting it, then clears shouldCheckPrize so the check
     * is not requested again until something sets the flag.
     */
    public final void initCloudPrize() {
        CloudPrizeHelper.getInstance().initDefaultPrizeData(this);
        CloudPrizeHelper.getInstance().resetPrizeData(this, false);
        AppHelper.putBooleanPref(this, "shouldCheckPrize", false);
    }
    public InvoiceDao getClient() {
        return client;
    }

    public SoundPackManager getStorage() {
        return storage;
    }

    public final void sendWidgetUpdate() {
        //建立Intent來更新WidgetProvider
        int[] appWidgetId = {R.xml.widget_info};
        Intent mIntent = new Intent(this, MyWidgetProvider.class);

        //AppWidgetManager中定義了關於AppWidget的一切
        mIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        mIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);
        sendBroadcast(mIntent);
    }

    /**
     * Replaces the storage field with a new instance on the application context, so later
     * getStorage calls return this one.
     */
    public SoundPackManager createStorage() {
        storage = new SoundPackManager(this.getApplicationContext());
        return storage;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppHelper.serverUrl = getString(R.string.server_url);
        // Failures here are logged and swallowed, so startup continues without the provider update
        // or the TLSv1.2 context.
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults.
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException
                | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }

        try {
            // The fixed key in this private preferences file makes the deletion run only once per
            // install; clearing app data makes it run again.
            SharedPreferences prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            if (!prefs.contains("fixed")) {
                File f1 = new File(getFilesDir(), "ZoomTables.data");
                File f2 = new File(getFilesDir(), "SavedClientParameters.data.cs");
                File f3 = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." +
                        getBaseContext().getPackageName());
                // File.delete returns false for a file that does not exist and the results are
                // ignored, so a fresh install passes through without error.
                f1.delete();
                f2.delete();
                f3.delete();
                // apply writes the flag asynchronously; the files are already deleted by this
                // point.
                prefs.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().log(ex.toString());
        }
        Analytics.initAnalytics(this);

        // Defaults to true, so this block runs only on the first launch; afterwards the flag is
        // false and a Scanner value chosen later is left alone.
        if (AppHelper.getBooleanPref(this, "scanner_force_switch", true)) {
            // The scanner preference is forced to Zxing only on devices where isHuawei is true.
            if (AppUtil.isHuawei()) {
                AppHelper.putStringPref(this, "Scanner", "Zxing");
            }
            AppHelper.putBooleanPref(this, "scanner_force_switch", false);
        }

        client = new InvoiceDao(this.getApplicationContext());

        storage = new SoundPackManager(this.getApplicationContext());
        // Unconditionally replaces the shared builder, so the connect timeout is 15 seconds here
        // instead of the 60 used in getHttpClientBuilder.
        httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(15, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(15, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(15, TimeUnit.SECONDS);

        // Update widget.
        sendWidgetUpdate();

        InstallReferrerTracker.trackInstall(this);

        // Runs on every process start, so the prize data is reset each launch.
        initCloudPrize();
        AppHelper.logDiagnostics(this);
    }

    /**
     * Delegates only; client and storage are not released here.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
