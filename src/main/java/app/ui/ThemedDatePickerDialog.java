/*
 * Builds a date picker dialog whose context is swapped for a Holo light dialog theme on Samsung
 * devices running API 21 or 22, and left as given elsewhere.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.view.ContextThemeWrapper;

public class ThemedDatePickerDialog extends DatePickerDialog {
	public ThemedDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		// The context must be chosen before super runs, so a static helper computes it inside the
		// call.
		super(themedContext(context), listener, year, monthOfYear, dayOfMonth);
	}

    // Samsung devices on Android 5.0/5.1 get the Holo light dialog theme.
    public static Context themedContext(Context context) {
        if (isSamsungLollipop())
            return new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        else
            return context;
    }

    public static boolean isSamsungLollipop() {
        // Both SDK bounds are inclusive, covering API levels 21 and 22 only.
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
