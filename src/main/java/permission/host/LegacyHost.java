/*
 * Host returned by the PermissionHost factories below API 23. It can only supply a Context;
 * requesting permissions or showing a rationale throws IllegalStateException.
 */
package permission.host;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

public class LegacyHost<T> extends PermissionHost<T> {
    public LegacyHost(T host) {
        super(host);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... permissions) {
        throw new IllegalStateException("Should never be requesting permissions on API < 23!");
    }

    /**
     * Resolves the Context by host type in order. An Activity is itself the context, an androidx
     * Fragment gives getContext, and a platform Fragment gives its activity; any other type
     * throws.
     */
    @Override
    public Context getContext() {
        if (getHost() instanceof Activity) {
            return (Context) getHost();
        }
        if (getHost() instanceof Fragment) {
            return ((Fragment) getHost()).getContext();
        }
        if (getHost() instanceof android.app.Fragment) {
            return ((android.app.Fragment) getHost()).getActivity();
        }
        throw new IllegalStateException("Unknown host: " + getHost());
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        // Because this is always false, requestPermissionsIfNeeded on this host goes straight to
        // directRequestPermissions, which throws.
        return false;
    }

    @Override
    public void showRationale(String negativeButton, String positiveButton, String message, int themeId, int requestCode, String... permissions) {
        throw new IllegalStateException("Should never be requesting permissions on API < 23!");
    }
}
