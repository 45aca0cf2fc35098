package com.pelmetec.family;

import android.content.Context;
import android.util.TypedValue;

/**
 * Screen measures shared by the app's layouts.
 */
public final class ScreenUtils {
    /**
     * The smallest screen width, in dp, from which a screen counts as wide.
     */
    private static final int WIDE_SCREEN_DP = 600;

    private ScreenUtils() {
    }

    public static boolean isWideScreen(Context context) {
        // smallestScreenWidthDp is the shorter side, so a wide screen counts as wide in either
        // orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= WIDE_SCREEN_DP;
    }

    /**
     * The base width of a wide screen's layout, 600dp, in pixels.
     */
    public static int getBaseWidth(Context context) {
        // At a density of 2, 600dp gives 1200 pixels. The cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDE_SCREEN_DP,
                context.getResources().getDisplayMetrics());
    }
}
