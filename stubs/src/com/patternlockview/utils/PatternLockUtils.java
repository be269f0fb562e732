/* Stand-in for the pattern lock view library's helpers (see PatternLockView). */
package com.patternlockview.utils;

import com.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {
    /** One digit per dot, row * dotCount + column, in drawing order. */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder sb = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            sb.append(dot.getRow() * view.getDotCount() + dot.getColumn());
        }
        return sb.toString();
    }
}
