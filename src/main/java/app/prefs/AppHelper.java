/*
 * Gathers static helpers that any screen can call, each working only on its arguments except for
 * two pieces of shared state: the serverUrl base used by toAbsoluteUrl and loadWebUrl, and the
 * per-window tap times behind the debounce guards. Preference reads and writes go through the
 * default SharedPreferences, and the getters fall back to their default when no context is given.
 * The message helpers check that the activity is still alive before showing anything. The mail,
 * browser and backup helpers catch a missing handler app and show a toast instead. The device id
 * made by getDeviceUuid also feeds computeDigitChecksum and logDiagnostics.
 */
package app.prefs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Pattern;

import money.com.cwinvoice.R;

/**
 * Static helpers shared by the whole app: default SharedPreferences, toasts and messages,
 * tap debouncers, network checks, units, device id, web links, barcode drawing and diagnostics.
 */
public class AppHelper {

    public static final String TAG = "AppHelper";

    /** Base URL of every server the app calls; MyApplication sets it from R.string.server_url. */
    public static String serverUrl = "https://www.app-server.example";

    /**
     * Keyed by a guard's window in milliseconds, holding the time of the last tap that was let
     * through; guards with the same window share one entry.
     */
    private static final java.util.Map<Long, Long> lastTapTimes = new java.util.HashMap<>();

    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The getters answer def without a context: fragments read prefs before they are attached. */
    public static String getStringPref(Context context, String key, String def) {
        // Only the getters check for null; the put methods use the context directly, so they need
        // a live one.
        if (context == null) return def;
        return prefs(context).getString(key, def);
    }

    public static void putStringPref(Context context, String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntPref(Context context, String key, int def) {
        if (context == null) return def;
        return prefs(context).getInt(key, def);
    }

    public static void putIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPref(Context context, String key, boolean def) {
        if (context == null) return def;
        return prefs(context).getBoolean(key, def);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static long getLongPref(Context context, String key, long def) {
        if (context == null) return def;
        return prefs(context).getLong(key, def);
    }

    public static void putLongPref(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * These alternate names forward to the typed getters and putters, with the same null-context
     * defaults.
     */
    public static String getPrefString(Context context, String key, String def) {
        return getStringPref(context, key, def);
    }

    public static int getPrefInt(Context context, String key, int def) {
        return getIntPref(context, key, def);
    }

    public static void putPref(Context context, String key, int value) {
        putIntPref(context, key, value);
    }

    public static String getJsonString(JSONObject json, String key) {
        // Gives an empty string both for a null object and for a missing key, so callers can test
        // the result with isEmpty instead of checking for null.
        return json == null ? "" : json.optString(key, "");
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** True for null, blank, or the text "null" that JSON replies carry for missing values. */
    public static boolean isBlankOrDefault(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null");
    }

    public static boolean isActivityDestroyed(Activity activity) {
        // A null activity counts as destroyed, so the IfActive helpers do nothing for it.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static void showToast(Context context, String msg) {
        // A null context drops the message without an error.
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLongToast(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static void showSuccessToast(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showToastIfActive(Activity activity, String msg) {
        if (!isActivityDestroyed(activity)) {
            showToast(activity, msg);
        }
    }

    public static void showMessageIfActive(Activity activity, String msg) {
        showToastIfActive(activity, msg);
    }

    public static void showLongMessageIfActive(Activity activity, String msg) {
        if (!isActivityDestroyed(activity)) {
            showLongToast(activity, msg);
        }
    }

    /**
     * Shows msg for about duration ms: a FloatToast over the window when floating, else a Toast of
     * the given length.
     */
    public static void showMessageOnUi(Activity activity, String msg, int length, int duration, boolean floating) {
        if (isActivityDestroyed(activity)) {
            return;
        }
        if (floating) {
            // The factory may give null; the code then falls through to an ordinary Toast below.
            app.invoice.task.FloatToast toast = app.invoice.task.FloatToast.Factory.create(activity, msg);
            if (toast != null) {
                toast.show();
                return;
            }
        }
        // A duration over 2000 ms forces LENGTH_LONG whatever length says: duration 3000 shows a
        // long toast, while duration 1500 keeps the given length.
        Toast.makeText(activity, msg, duration > 2000 ? Toast.LENGTH_LONG : length).show();
    }

    /** Each guard keeps its own last tap, so one guard's taps do not hold back another's. */
    private static boolean debounced(long gap) {
        long now = System.currentTimeMillis();
        Long last = lastTapTimes.get(gap);
        // A blocked tap does not refresh the stored time, so the window counts from the last
        // accepted tap. With the 500 ms guard, taps at 0, 300 and 600 ms give false, true and
        // false.
        if (last != null && now - last < gap) {
            return true;
        }
        // Returning false means the caller may go ahead; this tap now starts a new window.
        lastTapTimes.put(gap, now);
        return false;
    }

    /**
     * Returns true when the caller should ignore the tap.
     */
    public static boolean isShortTapDebounced() {
        return debounced(500);
    }

    public static boolean isSecondTapDebounced() {
        return debounced(1000);
    }

    public static boolean isTwoSecDebounced() {
        return debounced(2000);
    }

    public static boolean isTwoHalfSecDebounced() {
        return debounced(2500);
    }

    public static boolean isFiveSecDebounced() {
        return debounced(5000);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static int dpToPx(Context context, int dp) {
        // The int cast truncates the float result: 3 dp at density 1.5 is 4.5 px and becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** A random id made once per install and kept in prefs. */
    public static String getDeviceUuid(Context context) {
        String uuid = getStringPref(context, "device_uuid", "");
        // An empty stored value means no id has been made yet; the new id is saved, so later calls
        // return the same string.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            putStringPref(context, "device_uuid", uuid);
        }
        return uuid;
    }

    /** The digits of the device id summed, modulo mod: a stable split of devices into mod groups. */
    public static int computeDigitChecksum(Context context, int mod) {
        int sum = 0;
        // Only the characters 0 to 9 count, and the letters and hyphens of the id are skipped. For
        // example, digits 4, 7 and 2 sum to 13, and with mod 10 the result is 3. The sum is never
        // negative, so for a positive mod the result lies in 0 to mod-1, while a mod of 0 throws
        // ArithmeticException.
        for (char c : getDeviceUuid(context).toCharArray()) {
            if (Character.isDigit(c)) {
                sum += c - '0';
            }
        }
        return sum % mod;
    }

    public static String getAppVersionName(Context context) {
        try {
            // Falls back to an empty string when the package lookup fails, which also leaves the
            // version blank in the contact mail and the logs.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String toAbsoluteUrl(String path) {
        // Null, and anything starting with http (which includes https), passes through unchanged.
        if (path == null || path.startsWith("http")) {
            return path;
        }
        // Exactly one slash joins the base and the path, so both api/list and /api/list become
        // serverUrl followed by /api/list.
        return serverUrl + (path.startsWith("/") ? path : "/" + path);
    }

    public static void loadWebUrl(Context context, WebView webView, String url) {
        webView.loadUrl(toAbsoluteUrl(url));
    }

    public static void openInBrowser(Context context, String url) {
        try {
            // When no app can show the link, a toast is shown instead of letting the missing
            // activity end the call with an exception.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showToast(context, "找不到可開啟網頁的程式");
        }
    }

    public static void sendContactEmail(Context context, String subject) {
        // The recipient comes from the contact_email string resource.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body starts with two empty lines, leaving room for the user's text above the device
        // model, Android release and app version.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MODEL + " / Android " + Build.VERSION.RELEASE
                + " / " + getAppVersionName(context));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, "找不到可寄信的程式");
        }
    }

    /** Copies the invoice database to external files and offers it by mail. */
    public static void backupDatabase(Activity activity) {
        // The source and the copy share one file name; the copy in the app's external files
        // directory is overwritten on each run.
        File db = activity.getDatabasePath("mydata010.db");
        File out = new File(activity.getExternalFilesDir(null), "mydata010.db");
        // try-with-resources closes both streams even when the copy fails. Any failure shows a
        // toast and returns before the mail step, so no mail is offered for a failed copy.
        try (InputStream in = new FileInputStream(db); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(activity, "資料庫備份失敗");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.contact_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, "資料庫檔案");
        // The copy goes to the mail app as an attachment stream, through the app the user picks in
        // the chooser.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(out));
        try {
            activity.startActivity(Intent.createChooser(intent, "寄送資料庫檔案"));
        } catch (ActivityNotFoundException e) {
            showToast(activity, "找不到可寄信的程式");
        }
    }

    public static Bitmap encodeCode39Barcode(String text, int width, int height) {
        try {
            // The bitmap takes its size from the matrix, which the writer may make wider than
            // width when the content needs more modules.
            BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_39, width, height);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is on for smoother edges; at 90 or 270 degrees the result has width and height
        // swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap roundBitmapCorners(Bitmap bitmap, int radius) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle drawn first acts as a mask. With SRC_IN the image is kept only
        // where the mask was drawn, so the corners come out transparent.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return out;
    }

    public static void setStatusBarColorValue(Window window, Activity activity, int color) {
        window.setStatusBarColor(color);
    }

    public static boolean hasNfc(Context context) {
        // A device without NFC hardware has no default adapter.
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    public static boolean canWriteSettings(Context context) {
        return Settings.System.canWrite(context);
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrates once for 100 ms; without a vibrator service nothing happens.
            vibrator.vibrate(100);
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
    }

    /** Taiwanese mobile numbers: 09 and eight more digits. */
    public static boolean isValidMobileNumber(String mobile) {
        // 0912345678 matches, while a number with spaces or a country prefix does not.
        return mobile != null && Pattern.matches("^09\\d{8}$", mobile);
    }

    /** yyyyMMdd as yyyy/MM/dd; anything else as it is. */
    public static String formatDate(String date) {
        // Only the length is checked, so any eight characters are split 4/2/2; null and other
        // lengths come back as given.
        if (date == null || date.length() != 8) {
            return date;
        }
        return date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6);
    }

    /** Prize name of an invoice type code (see PrizeChecker and CloudPrizeHelper). */
    public static String getPrizeName(int type) {
        // Codes 1 to 8 and 12 to 15 name a prize, while 9 and 11 mark an invoice not yet drawn and
        // an expired one. Every other code, including 0 and 10, falls to the no-prize label.
        switch (type) {
            case 8: return "特別獎";
            case 7: return "特獎";
            case 1: return "頭獎";
            case 2: return "二獎";
            case 3: return "三獎";
            case 4: return "四獎";
            case 5: return "五獎";
            case 6: return "六獎";
            case 12: return "雲端2000元";
            case 13: return "雲端100萬";
            case 14: return "雲端500元";
            case 15: return "雲端800元";
            case 9: return "未開獎";
            case 11: return "已過期";
            default: return "未中獎";
        }
    }

    public static boolean shouldRemoveDiamond(Context context) {
        // Also false when the context is null, through getBooleanPref.
        return getBooleanPref(context, "SHOULD_REMOVE_DIAMOND", false);
    }

    public static void logDeviceInfo(Context context) {
        Log.d(TAG, Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
    }

    public static void logDiagnostics(Context context) {
        logDeviceInfo(context);
        // Reading the device id here creates and stores one if none exists yet.
        Log.d(TAG, "version " + getAppVersionName(context) + ", uuid " + getDeviceUuid(context)
                + ", network " + isNetworkAvailable(context));
    }
}
