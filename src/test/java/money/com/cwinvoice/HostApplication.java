/*
 * Builds every content provider listed in this package's manifest by reflection and attaches it to
 * this application, then clears the static database handle and hands over to
 * MyApplication.onCreate. A failed package lookup or a failed reflective construction stops
 * start-up with an IllegalStateException.
 */
package money.com.cwinvoice;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers
 * (FirebaseInitProvider, PicassoProvider) before Application.onCreate; Robolectric does not
 * (robolectric/robolectric#8461), so this does it, then runs MyApplication as it is. Each test gets
 * a new application and data folder, so the database handle kept from an earlier test is dropped.
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        try {
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Cleared before super.onCreate, so start-up opens a handle on this test's new data folder
        // instead of reusing one bound to the earlier folder.
        app.feature.RecordDbHelper.writableDb = null;
        super.onCreate();
    }
}
