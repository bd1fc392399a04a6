/*
 * Clears the activity's keep-screen-on flag, whether run by a scheduled executor or triggered by a
 * dialog's button click or cancel.
 */
package app.scanner;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.WindowManager;

public final class ScreenFlagReleaser implements Runnable, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public final Activity activity;

    public ScreenFlagReleaser(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Window flags are changed on the UI thread, since run may be called from the executor's
        // background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public void onCancel(DialogInterface d) {
        run();
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        run();
    }
}
