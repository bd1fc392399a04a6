/*
 * Abstract wrapper around an Activity or Fragment that asks for runtime permissions.
 * requestPermissionsIfNeeded shows the subclass's rationale dialog when any permission needs one
 * and otherwise requests directly. The static factories pick the subclass from the API level and
 * host type, returning LegacyHost below API 23.
 */
package permission.host;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

public abstract class PermissionHost<T> {
    /**
     * Set once in the constructor; subclasses read it through getHost.
     */
    public T host;

    public PermissionHost(T host) {
        this.host = host;
    }

    public abstract void directRequestPermissions(int requestCode, String... permissions);

    public abstract Context getContext();

    public T getHost() {
        return host;
    }

    /**
     * One rationale decision covers the whole batch. With CAMERA and RECORD_AUDIO, if only
     * RECORD_AUDIO needs a rationale, the dialog is shown for both and no direct request is made
     * here. An empty permissions array skips the dialog and goes to directRequestPermissions.
     */
    public void requestPermissionsIfNeeded(String negativeButton, String positiveButton, String message, int themeId, int requestCode, String... permissions) {
        if (shouldShowAnyRationale(permissions)) {
            showRationale(negativeButton, positiveButton, message, themeId, requestCode, permissions);
        } else {
            directRequestPermissions(requestCode, permissions);
        }
    }

    /**
     * Stops at the first permission that needs a rationale; returns false for an empty array.
     */
    public final boolean shouldShowAnyRationale(String... permissions) {
        for (String perm : permissions) {
            if (shouldShowRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    public abstract boolean shouldShowRationale(String permission);

    public abstract void showRationale(String negativeButton, String positiveButton, String message, int themeId, int requestCode, String... permissions);

    public static PermissionHost<? extends Activity> forActivity(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) {
            return new LegacyHost<>(activity);
        }
        // AppCompatActivity activities get the androidx-based host. Any other activity falls
        // back to the platform host.
        if (activity instanceof AppCompatActivity) {
            return new AppCompatActivityHost((AppCompatActivity) activity);
        }
        return new ActivityHost(activity);
    }

    /**
     * Only the API level decides here: from API 23, every platform Fragment gets FragmentHost.
     */
    public static PermissionHost<Fragment> forFragment(Fragment fragment) {
        if (Build.VERSION.SDK_INT < 23) {
            return new LegacyHost<>(fragment);
        }
        return new FragmentHost(fragment);
    }

    public static PermissionHost<androidx.fragment.app.Fragment> forSupportFragment(androidx.fragment.app.Fragment fragment) {
        if (Build.VERSION.SDK_INT < 23) {
            return new LegacyHost<>(fragment);
        }
        return new SupportFragmentHost(fragment);
    }
}
