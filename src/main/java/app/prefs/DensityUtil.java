/*
 * Converts dp to pixels and reads screen size and density from display metrics.
 */
package app.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class DensityUtil {

    /**
     * 根據手機的解析度從 dp 的單位 轉成為 px
     */
    public static int dpToPx(Context context, int dp) {
        // The float result is truncated, so 10 dp at density 2.625 is 26.25 px and returns 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 根據手機的解析度取得螢幕的寬度
     */
    public static int getScreenWidth() {
        // Uses system resources, so no Context is needed; the result is in pixels.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

}
