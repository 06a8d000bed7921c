/*
 * Reads screen facts from a Context's resources. Both methods answer a null context with a neutral
 * value, false or 0, instead of failing.
 */
package com.lorrolia.djlaylaylay;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {

    // True when the screen layout size is LARGE or XLARGE
    public static boolean isLargeScreen(Context context) {
        if (context == null) {
            return false;
        }
        // The mask keeps only the size bits of screenLayout. The size constants rise from SMALL to
        // XLARGE, so one comparison covers both large sizes.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Width of the display in pixels
    public static int getScreenWidth(Context context) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
