/*
 * Looks up the app's theme and label from package metadata, keeping no state of its own.
 */
package com.lorrolia.djlaylaylay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    // The theme the manifest gives the activity, else the application's theme
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity) context;
                // A result of 0 means no theme was found for the activity, so control falls
                // through to the application's theme below.
                int theme = context.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                if (theme != 0) {
                    return theme;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing component is only logged; the application's theme is then used
                // instead.
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().theme;
    }

    // The app's name, as the theme's context labels it
    public static String getTitle(Context context, int themeId) {
        // A themeId of 0 means no theme, so the plain context is used; either way the label comes
        // from the application info.
        Context themed = themeId != 0 ? AttrUtils.getThemedContext(context, themeId) : context;
        return String.valueOf(themed.getApplicationInfo().loadLabel(themed.getPackageManager()));
    }
}
