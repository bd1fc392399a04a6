/*
 * Overrides the brightness of one activity's window and later restores it to the shared
 * originalBrightness value.
 */
package app.prefs;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenTracker {
    /**
     * Nothing here writes it, so callers must store it before overriding. While it stays -1, a
     * negative value, restoring hands brightness back to the system setting.
     */
    public static float originalBrightness = -1;

    /**
     * A null activity is ignored, and the change applies only to this activity's window.
     */
    public static void setBrightness(final Activity activity, float brightness) {
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams winParams = activity.getWindow().getAttributes();
        winParams.screenBrightness = brightness;
        activity.getWindow().setAttributes(winParams);
    }

    public static void restoreBrightness(final Activity activity) {
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams winParams = activity.getWindow().getAttributes();
        winParams.screenBrightness = originalBrightness;
        activity.getWindow().setAttributes(winParams);
    }
}
