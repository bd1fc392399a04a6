/*
 * Base for hosts whose rationale dialogs live in a platform FragmentManager. Subclasses supply the
 * manager and the request logic, while showRationale adds at most one RationaleDialogFragment
 * under a fixed tag.
 */
package permission.host;

import android.app.FragmentManager;

import pub.devrel.easypermissions.RationaleDialogFragment;

public abstract class FragmentManagerHost<T> extends PermissionHost<T> {

    public FragmentManagerHost(T host) {
        super(host);
    }

    public abstract FragmentManager getFragmentManager();

    @Override
    public void showRationale(String negativeButton, String positiveButton, String message, int themeId, int requestCode, String... permissions) {
        FragmentManager fragmentManager = getFragmentManager();
        // Prevent showing multiple dialogs if permissions are requested back to back.
        if (fragmentManager.findFragmentByTag("RationaleDialogFragment") instanceof RationaleDialogFragment) {
            // When a dialog is already present under the tag, this call is dropped; its
            // permissions and request code are not merged into the dialog being shown.
            return;
        }
        // Create the dialog and show it.
        RationaleDialogFragment dialogFragment = RationaleDialogFragment.newInstance(positiveButton, message, negativeButton, themeId, requestCode, permissions);
        // Allowing state loss lets the dialog be added even after the host has saved its state.
        dialogFragment.showAllowingStateLoss(fragmentManager, "RationaleDialogFragment");
    }

}
