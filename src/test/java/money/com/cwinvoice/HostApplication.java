package money.com.cwinvoice;

import android.content.pm.ProviderInfo;

import com.google.firebase.provider.FirebaseInitProvider;

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers
 * (here FirebaseInitProvider) before Application.onCreate; Robolectric does not
 * (robolectric/robolectric#8461), so this does it, then runs MyApplication as it is.
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".firebaseinitprovider";
        new FirebaseInitProvider().attachInfo(this, info);
        super.onCreate();
    }
}
