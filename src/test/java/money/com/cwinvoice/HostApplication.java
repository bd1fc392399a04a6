package money.com.cwinvoice;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ProviderInfo;

import com.google.firebase.provider.FirebaseInitProvider;

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers
 * (here FirebaseInitProvider) before Application.onCreate; Robolectric does not
 * (robolectric/robolectric#8461), so this does it, then runs MyApplication as it is. Android also
 * drops an update for a widget id nobody bound (MyApplication sends R.xml.widget_info) where
 * Robolectric's AppWidgetManager fails, so that id is bound first. Each test gets a new
 * application and data folder, so the database handle kept from an earlier test is dropped.
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".firebaseinitprovider";
        new FirebaseInitProvider().attachInfo(this, info);
        app.feature.RecordDbHelper.writableDb = null;
        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = new ComponentName(this, money.com.cwinvoice.provider.MyWidgetProvider.class);
        shadowOf(AppWidgetManager.getInstance(this)).addBoundWidget(R.xml.widget_info, widget);
        super.onCreate();
    }
}
