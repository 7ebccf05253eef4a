/*
 * Looks up a screen's title for a position in the activity_000_classes string array. The entry is
 * joined to the package name to form the activity's class, and PackageManager reads that
 * activity's manifest label. An index outside the array, or an activity the package manager does
 * not know, gives the application's label instead.
 */
package com.solrelia.anachid.al3afasi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity named at index of activity_000_classes, or the app's
     * label when there is none.
     */
    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                ActivityInfo info = context.getPackageManager().getActivityInfo(
                        new ComponentName(context, context.getPackageName() + "." + classes[index]), 0);
                return info.loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls through to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
