/*
 * Chosen by PermissionHost.forActivity on API 23 and later for AppCompatActivity instances.
 * Permission requests and rationale checks are delegated to ActivityCompat with the activity as
 * target, and the activity itself serves as the Context.
 */
package permission.host;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Permission host for an AppCompatActivity. Rationale dialogs go through the androidx
 * FragmentManager that getFragmentManager returns.
 */
public class AppCompatActivityHost extends SupportFragmentManagerHost<AppCompatActivity> {
    public AppCompatActivityHost(AppCompatActivity host) {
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
        // This must be the support manager, because SupportFragmentManagerHost looks up an
        // existing rationale dialog by tag in this same manager.
        return getHost().getSupportFragmentManager();
    }
}
