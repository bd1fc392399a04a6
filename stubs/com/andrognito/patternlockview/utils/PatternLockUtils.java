// Stand-in for PatternLockView (com.andrognito.patternlockview:patternlockview, not served by Maven Central):
// turns a drawn pattern into the string of its dot ids.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/**
 * Only patternToString is here; the library's class also turns strings back into patterns and
 * hashes patterns.
 */
public final class PatternLockUtils {
    private PatternLockUtils() {
    }

    /** Dot ids (row * dotCount + column) in drawing order, e.g. "0124" on a 3x3 grid. */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            out.append(dot.getRow() * patternLockView.getDotCount() + dot.getColumn());
        }
        return out.toString();
    }
}
