/*
 * Stand-in for the analytics service, which can't be had here: events are written to the log.
 */
package com.lorrolia.djlaylaylay;

import android.util.Log;

public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + "/" + action + "/" + label);
    }
}
