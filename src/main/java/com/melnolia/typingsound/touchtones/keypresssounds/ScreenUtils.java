/*
 * Reads the display size from a context's resources and reduces it to the shorter side, so callers
 * get the same width in portrait and landscape.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * False when either side of the display is zero, since the minimum is then zero.
     */
    public static boolean hasScreenWidth(Context context) {
        return getScreenWidth(context) > 0;
    }

    /**
     * The screen's width in pixels as it is held upright: the shorter side, whatever the rotation.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
