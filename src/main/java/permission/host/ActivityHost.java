/*
 * Permission host for a platform Activity on API 23 and later. Requests and rationale checks go
 * through ActivityCompat on the activity, and FragmentManagerHost shows rationale dialogs through
 * the platform FragmentManager returned here.
 */
package permission.host;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import androidx.core.app.ActivityCompat;

public class ActivityHost extends FragmentManagerHost<Activity> {
    public ActivityHost(Activity host) {
        super(host);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(getHost(), permissions, requestCode);
    }

    @Override
    public Context getContext() {
        return getHost();
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    @Override
    public FragmentManager getFragmentManager() {
        return getHost().getFragmentManager();
    }
}
