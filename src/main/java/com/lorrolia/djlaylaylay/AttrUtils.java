/*
 * Looks up the values the current theme gives attributes, following references so callers get a
 * final resource id or colour. An attribute the theme leaves unset yields 0, or the caller's
 * default for the secondary text colour.
 */
package com.lorrolia.djlaylaylay;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads values of the current theme's attributes
public final class AttrUtils {

    private AttrUtils() {
    }

    // The resource an attribute points at, or 0 when the theme does not set it
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references down to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return resolveColor(context, value);
        }
        return defaultColor;
    }

    // An attribute's colour, whether it holds the colour itself or a colour state list; 0 when unset
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return resolveColor(context, value);
        }
        return 0;
    }

    private static int resolveColor(Context context, TypedValue value) {
        // A non-zero resourceId means the attribute points at a colour resource, possibly a state
        // list, and that resource's default colour is taken. Otherwise data holds the colour
        // itself.
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
