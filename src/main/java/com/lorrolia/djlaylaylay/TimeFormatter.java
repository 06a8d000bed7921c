/*
 * Formats a playback length or position for display; stateless.
 */
package com.lorrolia.djlaylaylay;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    // Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 61000 gives "1:01"
    public static String format(int milliseconds) {
        // Negative input counts as zero and fractions of a second are dropped: 3725999 ms gives
        // 3725 s, shown as "1:02:05".
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
