/*
 * Permission host for an androidx Fragment on API 23 and later. Requests and rationale checks go
 * to the fragment, the Context is its activity, and rationale dialogs go into its child
 * FragmentManager.
 */
package permission.host;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class SupportFragmentHost extends SupportFragmentManagerHost<Fragment> {
    public SupportFragmentHost(Fragment host) {
        super(host);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... permissions) {
        getHost().requestPermissions(permissions, requestCode);
    }

    @Override
    public Context getContext() {
        // getActivity returns null while the fragment is not attached.
        return getHost().getActivity();
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return getHost().shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public FragmentManager getFragmentManager() {
        return getHost().getChildFragmentManager();
    }
}
