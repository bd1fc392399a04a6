/*
 * Toggles between two states kept in prefs: isLit, plus the saved brightness level and mode. Each
 * start with onClick true runs one toggle; any other start only stops the service.
 */
package money.com.cwinvoice.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import app.prefs.AppHelper;

/**
 * Toggles the system screen brightness for the 7-ELEVEN barcode page. Each start with the extra
 * onClick flips the pref isLit: lit sets full manual brightness and keeps the level and mode it
 * replaced, unlit puts those back. Needs WRITE_SETTINGS, which MarketFragment checks first.
 */
public class BrightnessService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing or false onClick extra does nothing but stop the service.
        if (intent != null && intent.getBooleanExtra("onClick", false)) {
            toggleBrightness();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void toggleBrightness() {
        ContentResolver resolver = getContentResolver();
        boolean isLit = AppHelper.getBooleanPref(this, "isLit", false);
        if (isLit) {
            // Restoring reads the saved values. If none were saved, the defaults are 255 and
            // manual mode, so the screen stays at full brightness.
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS,
                AppHelper.getIntPref(this, "isLit_brightness", 255));
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                AppHelper.getIntPref(this, "isLit_brightness_mode",
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
        } else {
            // The current values are saved before they are overwritten. For example, automatic
            // mode at level 120 is saved as 120 and automatic, and put back on the next toggle.
            AppHelper.putIntPref(this, "isLit_brightness", Settings.System.getInt(resolver,
                Settings.System.SCREEN_BRIGHTNESS, 255));
            AppHelper.putIntPref(this, "isLit_brightness_mode", Settings.System.getInt(resolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
            // Manual mode is set first, so the 255 written next is the level the screen uses
            // instead of an automatic one.
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
        }
        // Flipped only after the settings writes; if a write throws, for example without
        // WRITE_SETTINGS, the pref keeps its old value.
        AppHelper.putBooleanPref(this, "isLit", !isLit);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
