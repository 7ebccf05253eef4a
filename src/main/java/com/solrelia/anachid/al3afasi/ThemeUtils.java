/*
 * Theme lookups for views: colours come from theme attributes through obtainStyledAttributes, and
 * getInactiveColor derives the dimmed colour from the active one.
 */
package com.solrelia.anachid.al3afasi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style resource the theme's attr points at, 0 when unset. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so resourceId is the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int resId) {
        return new ContextThemeWrapper(context, resId);
    }

    /** The theme's primary text colour, used for highlighted controls. */
    static int getActiveColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed to half its alpha. */
    static int getInactiveColor(Context context, int activeColor) {
        // Integer division halves alpha: 255 becomes 127 and 0 stays 0, while the colour channels
        // are kept.
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor),
                Color.blue(activeColor));
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Black when the theme leaves the attribute unset; recycle returns the array for
            // reuse, so it must not be read afterwards.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
