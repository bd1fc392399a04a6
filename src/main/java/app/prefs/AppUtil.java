/*
 * Static helpers for items, display and periods: theme-aware avatar loading, amount and tax-ID
 * formatting, reading descriptions out of an item's JSON, capturing a view as a bitmap, and mostly
 * conversions between Gregorian dates and two-month periods. A period is written as a year counted
 * from 1911 (the ROC year) followed by an even month, such as 11612. The period helpers share two
 * rules: an odd month is rounded up to the next even one, and years convert by adding or
 * subtracting 1911. They use padTwoDigits and getDaysInMonth for formatting and month lengths, and
 * read the clock and default time zone through Calendar and SimpleDateFormat.
 */
package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import app.feature.ThemeManager;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import money.com.cwinvoice.R;
import money.com.cwinvoice.bean.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {
    /**
     * The placeholder follows ThemeManager.themeIndex: 0, 1 and 2 use fixed blue, pink and green
     * avatars, and -3 to -5 tint the pink one with the theme's dark primary color. Any other index
     * returns without loading, leaving the ImageView unchanged.
     */
    public static void loadAvatar(Context context, ImageView imageView, String maybePath, int defaultImage) {
        int themeIndex = ThemeManager.themeIndex;
        if (themeIndex == 0) {
            Glide.with(context)
                    .load(AppHelper.toAbsoluteUrl(maybePath))
                    .placeholder(R.drawable.icon_default_avatar_blue)
                    .into(imageView);
        } else if (themeIndex == 1) {
            Glide.with(context)
                    .load(AppHelper.toAbsoluteUrl(maybePath))
                    .placeholder(R.drawable.icon_default_avatar_pink)
                    .into(imageView);
        } else if (themeIndex == 2) {
            Glide.with(context)
                    .load(AppHelper.toAbsoluteUrl(maybePath))
                    .placeholder(R.drawable.icon_default_avatar_green)
                    .into(imageView);
        } else if (themeIndex == -3 || themeIndex == -4 || themeIndex == -5) {
            Glide.with(context)
                    .load(AppHelper.toAbsoluteUrl(maybePath))
                    .placeholder(tintDrawable(context, R.drawable.icon_default_avatar_pink, ContextCompat.getColor(context, ThemeManager.themePrimaryDarkRes)))
                    .into(imageView);
        }
    }

    /**
     * Inserts a dash after the first two characters, so "AB1234" becomes "AB-1234"; throws for
     * input shorter than two characters.
     */
    public static String formatTaxId(String taxRaw) {
        return taxRaw.substring(0, 2) + "-" + taxRaw.substring(2);
    }

    /**
     * Any failure, such as null JSON, a missing details array or an empty one, gives the fixed
     * fallback text instead of an exception.
     */
    public static String getFirstDescription(Item item) {
        try {
            return new JSONObject(item.getJson_string()).getJSONArray("details").getJSONObject(0).getString("description");
        } catch (Exception e) {
            return "資料與財政部驗證中";
        }
    }

    /**
     * With a seller name, every details description is followed by "/", so entries A and B give
     * "A/B/" and an empty array gives "". With no seller name, or when the JSON cannot be parsed,
     * the item's remark is returned.
     */
    public static String getItemDescription(Item item) {
        if (!item.getSellerName().isEmpty()) {
            StringBuffer stringBuffer = new StringBuffer();

            try {
                JSONArray jsonArray = new JSONObject(item.getJson_string()).getJSONArray("details");
                for (int x = 0; x < jsonArray.length(); x++) {
                    stringBuffer.append(jsonArray.getJSONObject(x).getString("description")).append("/");
                }
                return stringBuffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(e.toString());
            }
        }
        return item.getRemark();
    }

    // true when the ringer is not in normal mode or sound is turned off in the settings
    public static boolean shouldPlaySound(Activity activity) {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL ||
                !AppHelper.getBooleanPref(activity, "isSound", true);
    }

    /**
     * Truncates toward zero at three decimals, then groups thousands and drops trailing zeros.
     * "1234.5678" gives "1,234.567" and "-2.0009" gives "-2"; null or non-numeric text gives "0".
     */
    public static String formatAmount(String amountStr) {
        try {
            java.math.BigDecimal num1 = new java.math.BigDecimal(amountStr);
            num1 = num1.setScale(3, BigDecimal.ROUND_DOWN);

            //number format
            DecimalFormat formatter = new DecimalFormat();
            formatter.applyPattern("###,###,##0.###;-###,###,##0.###");

            return formatter.format(num1);
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * The view must already be laid out, since a width or height of 0 makes createBitmap throw.
     */
    public static Bitmap captureView(View view) {
        int w = view.getWidth();
        int h = view.getHeight();

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        /** 如果不設置canvas画布为白色，则生成透明 */

        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(c);
        else
            c.drawColor(Color.WHITE);
        view.draw(c);

        return bmp;
    }

    /**
     * Turns a period such as "11612" into the last day of that month, in yyyyMMdd form.
     */
    public static String formatRocDate(String dataRaw) {
        int _yyyMM = Integer.parseInt(dataRaw); //11612
        int yyy = _yyyMM / 100;
        int MM = _yyyMM % 100;
        // Evaluated left to right, so yyy + 1911 is an integer sum before any string is joined:
        // 116 and 12 give "20271201".
        String yyyyMM = yyy + 1911 + padTwoDigits(MM) + "01";

        // For "20271201" this is 31, so the result is "20271231".
        int days = getDaysInMonth(yyyyMM);

        return yyyyMM.substring(0, 6) + padTwoDigits(days);
    }

    /**
     * Reads the month from the fourth and fifth characters and labels the two-month span ending
     * there, so "11612" gives "11-12月". Input that is too short or not numeric is logged and gives
     * "".
     */
    public static String periodLabel(String rocPeriod) {
        //11612
        //11801
        String period = "";
        try {
            int mm = Integer.parseInt(rocPeriod.substring(3, 5));
            period = (mm - 1) + "-" + mm + "月";
        } catch (Exception e) {
            e.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(e.toString());
        }

        return period;
    }

    /**
     * Takes a Gregorian yyyyMMdd string: "20270315" gives year 116 and month 3, which is rounded
     * up to 4, so the result is "11604".
     */
    public static String rocToPeriod(String rocDateDisplay) {
        int yyy = Integer.parseInt(rocDateDisplay.substring(0, 4));
        yyy -= 1911;
        int MM = Integer.parseInt(rocDateDisplay.substring(4, 6));

        if (MM % 2 != 0) MM++;

        if (MM < 10)
            return yyy + "0" + MM;
        else
            return yyy + "" + MM;
    }

    /**
     * Rounds an odd yyyMM value up by one, so "11603" gives "11604"; an even value is returned
     * unchanged.
     */
    public static String formatPeriod(String period) {
        int p = Integer.parseInt(period);

        if (p % 2 != 0)
            p++;

        return String.valueOf(p);
    }

    /**
     * The string holds epoch milliseconds; it is formatted as a local yyyyMMdd date and then
     * passed to rocToPeriod.
     */
    public static String periodFromTime(String epoch) {
        return rocToPeriod(formatTimestamp(Long.parseLong(epoch), "yyyyMMdd"));
    }

    /**
     * Rounds the current month up to even, so any day in January gives month 02 of that ROC year.
     */
    public static String getCurrentPeriod() {

        Calendar currentDate = Calendar.getInstance();

        Integer currentYear = currentDate.get(Calendar.YEAR);
        Integer currentMonth = currentDate.get(Calendar.MONTH) + 1;

        if (currentMonth % 2 != 0)
            currentMonth++;

        String period = "" + (currentYear - 1911) + padTwoDigits(currentMonth);

        return period;
    }

    /**
     * Steps back to an earlier period, using day 25 of an odd month as the boundary, the same day
     * checkPeriodStatus uses for its second state. An even month goes back two months; an odd
     * month goes back one month from the 25th on and three months before it, wrapping into the
     * prior year. March 10 gives month 12 of the prior year, and March 26 gives 02.
     */
    public static String getPreviousPeriod() {

        Calendar currentDate = Calendar.getInstance();

        int currentYear = currentDate.get(Calendar.YEAR);
        int currentMonth = currentDate.get(Calendar.MONTH) + 1;
        int day = currentDate.get(Calendar.DATE);

        if (currentMonth % 2 == 1) {
            if (day >= 25) {
                if (currentMonth == 1) {
                    currentMonth = 12;
                    currentYear--;
                } else {
                    currentMonth--;
                }

            } else {
                if (currentMonth == 1) {
                    currentMonth = 10;
                    currentYear--;
                } else if (currentMonth == 3) {
                    currentMonth = 12;
                    currentYear--;
                } else {
                    currentMonth -= 3;
                }
            }
        } else {
            if (currentMonth == 2) {
                currentMonth = 12;
                currentYear--;
            } else {
                currentMonth = currentMonth - 2;
            }
        }

        String period = "" + (currentYear - 1911) + padTwoDigits(currentMonth);

        return period;
    }

    /**
     * Only month 12 wraps, to 02 of the next year ("11612" gives "11702"), so the input month must
     * be even and no higher than 12.
     */
    public static String getNextPeriod(String dateCode) {
        int y = Integer.parseInt(dateCode) / 100;
        int m = Integer.parseInt(dateCode) % 100;

        if (m == 12) {
            y += 1;
            m = 2;
        } else {
            m += 2;
        }

        return "" + y + padTwoDigits(m);
    }

    /**
     * Compares today with day 25 of the month after the period and day 6 of the fifth month after
     * it. Date counts years from 1900, so ROC year plus 11 is the same year, and out-of-range
     * months roll into the adjacent year. For 11602 the result is 0 before day 25 of month 3, 1
     * from then until day 6 of month 7, and -1 on or after that day. If dateCode cannot be parsed,
     * year and month stay 0 and the comparison still runs.
     */
    public static int checkPeriodStatus(String dateCode) {
        //-1 已超過兌獎期限
        //1 已開獎且尚在兌獎期限內
        //0 尚未開獎
        int year = 0;
        int month = 0;

        try {
            year = Integer.parseInt(dateCode) / 100;
            month = Integer.parseInt(dateCode) % 100;
        } catch (Exception e) {
            e.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(e.toString());
        }

        int winningMonth = month + 5;
        int winningYear = year + winningMonth / 12;
        winningMonth = winningMonth % 12;

        Calendar currentDate = Calendar.getInstance();

        int currentYear = currentDate.get(Calendar.YEAR);
        int currentMonth = currentDate.get(Calendar.MONTH) + 1;
        int day = currentDate.get(Calendar.DATE);

        Date winnigDate = new Date(winningYear + 11, winningMonth - 1, 6);

        int endMonth = month + 1;
        int endYear = year + endMonth / 12;
        endMonth = endMonth % 12;

        Date dateWinningEnd = new Date(endYear + 11, endMonth - 1, 25);

        Date date = new Date(currentYear - 1911 + 11, currentMonth - 1, day);
        return (date.after(winnigDate)) ? -1 : (date.before(winnigDate) && (date.after(dateWinningEnd) || date.equals(dateWinningEnd))) ? 1 : (date.before(dateWinningEnd)) ? 0 : -1;
    }

    /**
     * Expects yyyyMMdd and returns that month's length, or 0 when a part is not a number. A string
     * shorter than 8 characters throws, because only NumberFormatException is caught.
     */
    public static int getDaysInMonth(String date) {
        int ret = 0;
        Calendar cal = Calendar.getInstance();
        try {
            cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
            ret = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        } catch (java.lang.NumberFormatException e) {
        }
        return ret;
    }

    /**
     * True only on the last day of an even month: "20271231" is true, while "20271130" is false
     * because November is odd.
     */
    public static boolean isEvenMonthEndDay(String dataRaw) {
        return (Integer.parseInt(dataRaw.substring(4, 6)) % 2 == 0) && (getDaysInMonth(dataRaw) == Integer.parseInt(dataRaw.substring(6, 8)));
    }

    /**
     * Reads the stored total, defaulting to 0, adds the amount and writes the sum back, so a
     * negative amount subtracts.
     */
    public static void addPoint(Context context, int point) {
        AppHelper.putIntPref(context, "point", AppHelper.getIntPref(context, "point", 0) + point);
    }

    /**
     * Like periodLabel, but both months are padded to two digits.
     */
    public static String monthRangeLabel(String rocPeriod) {
        //11612
        //11801
        String period = "";
        try {
            int mm = Integer.parseInt(rocPeriod.substring(3, 5));
            period = padTwoDigits(mm - 1) + "-" + padTwoDigits(mm) + "月";
        } catch (Exception e) {
            e.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(e.toString());
        }

        return period;
    }

    /**
     * The four characters from index 4 are read as month and day, so "20271231" gives "12月31號".
     */
    public static String formatPeriodLabel(String period) {
        String suffix = period.substring(4);

        return suffix.substring(0, 2) + "月" + suffix.substring(2, 4) + "號";
    }

    public static boolean isHuawei() {
        return Build.MANUFACTURER.equalsIgnoreCase("HUAWEI");
    }

    /**
     * Despite its name, the last parameter is used as a resolved color value; loadAvatar passes it
     * from ContextCompat.getColor. mutate gives this drawable its own state, so the tint does not
     * spread to other uses of the same resource.
     */
    public static Drawable tintDrawable(Context context, int imgResourceId, int colorResourceId) {
        Drawable drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(context.getResources().getDrawable(imgResourceId)).mutate();
        if (Build.VERSION.SDK_INT >= 21)
            drawable.setTint(colorResourceId);
        else
            drawable.setColorFilter(colorResourceId, PorterDuff.Mode.MULTIPLY);

        drawable.invalidateSelf();

        return drawable;
    }

    /**
     * Pads only one-character results: 7 gives "07" and 0 gives "00", while -1 stays "-1".
     */
    public static String padTwoDigits(int i) {
        String s = String.valueOf(i);

        if (s.length() == 1)
            s = "0" + s;

        return s;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such dimension, and the height then
        // stays 0.
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");

        int height = 0;
        if (resourceId > 0)
            height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");

        int height = 0;
        if (resourceId > 0)
            height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    /**
     * Adds the ROC year in front, so "11612" gives "116年11-12月"; bad input is logged and gives "".
     */
    public static String toMonthRange(String rocPeriod) {
        //11612
        String period = "";
        try {
            int mm = Integer.parseInt(rocPeriod.substring(3, 5));
            period = rocPeriod.substring(0, 3) + "年" + padTwoDigits(mm - 1) + "-" + padTwoDigits(mm) + "月";
        } catch (Exception e) {
            e.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(e.toString());
        }

        return period;
    }

    public static boolean hasPreference(Context context, String key) {
        String value = AppHelper.getStringPref(context, key, "NO DATA");
        // "NO DATA" is the default, so a missing key, an empty value and a stored "NO DATA" all
        // count as absent.
        return !(value.equals("NO DATA") || value.equals(""));
    }

    /**
     * Returns "" if building the JSON fails; a null argument throws at trim before that.
     */
    public static String buildItemJson(String name, String count, String price) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name.trim());
            json.put("count", count.trim());
            json.put("price", price.trim());
        } catch (JSONException e1) {
            e1.printStackTrace();
            return "";
        }

        return json.toString();
    }

    /**
     * Ten per month beyond ten: a span of 12 gives 20, and 10 or less gives 0.
     */
    public static int getPenalty(int monthSpan) {
        return monthSpan > 10 ? (monthSpan - 10) * 10 : 0;
    }

    /**
     * The reverse of getNextPeriod: "11702" gives "11612" and "11606" gives "11604".
     */
    public static String getPreviousPeriodKey(String dateCode) {
        int y = Integer.parseInt(dateCode) / 100;
        int m = Integer.parseInt(dateCode) % 100;

        if (m == 2) {
            y -= 1;
            m = 12;
        } else {
            m = m - 2;
        }

        return y + padTwoDigits(m);
    }
    /**
     * Epoch is in milliseconds and is formatted in the default time zone and locale; any
     * formatting failure gives "".
     */
    public static String formatTimestamp(long epoch, String pattern) {
        Timestamp timestamp = new Timestamp(epoch);
        DateFormat sdf = new SimpleDateFormat(pattern);

        try {
            return sdf.format(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
