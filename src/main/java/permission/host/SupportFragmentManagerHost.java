/*
 * Counterpart of FragmentManagerHost for the androidx FragmentManager. Subclasses provide the
 * manager and the request logic, and showRationale adds at most one RationaleDialogFragmentCompat
 * under its fixed tag.
 */
package permission.host;

import androidx.fragment.app.FragmentManager;

import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

public abstract class SupportFragmentManagerHost<T> extends PermissionHost<T> {

    public SupportFragmentManagerHost(T host) {
        super(host);
    }

    public abstract FragmentManager getFragmentManager();

    @Override
    public void showRationale(String negativeButton, String positiveButton, String message, int themeId, int requestCode, String... permissions) {
        FragmentManager fragmentManager = getFragmentManager();
        // Prevent showing multiple dialogs if permissions are requested back to back.
        if (fragmentManager.findFragmentByTag("RationaleDialogFragmentCompat") instanceof RationaleDialogFragmentCompat) {
            // A rationale already showing wins; a second request made meanwhile is dropped rather
            // than queued.
            return;
        }
        // Create the dialog and show it.
        RationaleDialogFragmentCompat dialogFragment = RationaleDialogFragmentCompat.newInstance(negativeButton, positiveButton, message, themeId, requestCode, permissions);
        // Allowing state loss lets the dialog be committed after the host has saved its instance
        // state.
        dialogFragment.showAllowingStateLoss(fragmentManager, "RationaleDialogFragmentCompat");
    }
}
