/*
 * Stand-in for the ad service, which can't be had here: it shows no ad. It keeps the ad container
 * empty and hidden, and counts the requests so that a refresh asks again.
 */
package com.lorrolia.djlaylaylay;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private static int requests;

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        requests++;
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
        Log.i("AdManager", "ad request " + requests + " from " + (activity != null ? activity.getLocalClassName() : "?") + ": no ad service");
    }

    public static void refresh() {
        Log.i("AdManager", "refresh after " + requests + " requests: no ad service");
    }
}
