// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// number formatting and dp conversion used by the charts and their markers.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * No Utils.init(Context) here: dp are converted by the system display density, where
 * MPAndroidChart uses the metrics given to init and returns dp unchanged before init.
 */
public final class Utils {
    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Rounds half up to digitCount decimals; separateThousands groups the integer part with ','. */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        if (Float.isNaN(number) || Float.isInfinite(number)) {
            return String.valueOf(number);
        }
        BigDecimal value = new BigDecimal(Float.toString(number))
                .setScale(Math.max(0, digitCount), RoundingMode.HALF_UP);
        String plain = value.abs().toPlainString();
        int dot = plain.indexOf('.');
        String integer = dot < 0 ? plain : plain.substring(0, dot);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < integer.length(); i++) {
            out.append(integer.charAt(i));
            int left = integer.length() - i - 1;
            if (separateThousands && left > 0 && left % 3 == 0) {
                out.append(',');
            }
        }
        if (dot >= 0) {
            out.append(plain.substring(dot));
        }
        return (value.signum() < 0 ? "-" : "") + out;
    }
}
