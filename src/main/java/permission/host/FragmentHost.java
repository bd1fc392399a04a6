/*
 * Permission host for a platform Fragment. Requests and rationale checks go to the fragment
 * itself, and rationale dialogs are added to its child FragmentManager.
 */
package permission.host;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

public class FragmentHost extends FragmentManagerHost<Fragment> {
    public FragmentHost(Fragment host) {
        super(host);
    }

    /**
     * NewApi is suppressed because these fragment methods need API 23, and forFragment builds this
     * host only on API 23 or later.
     */
    @Override
    @SuppressLint({"NewApi"})
    public void directRequestPermissions(int requestCode, String... permissions) {
        getHost().requestPermissions(permissions, requestCode);
    }

    @Override
    public Context getContext() {
        return getHost().getActivity();
    }

    @Override
    @SuppressLint({"NewApi"})
    public boolean shouldShowRationale(String permission) {
        return getHost().shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public FragmentManager getFragmentManager() {
        return getHost().getChildFragmentManager();
    }
}
