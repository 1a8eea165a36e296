package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitleHelper {
    private ActivityTitleHelper() {
    }

    /**
     * The label of the activity at index in activity_000_classes; the app's label when the index
     * is -1 or names no activity of the app.
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative or past-the-end index skips the lookup, so any out-of-range value also gets
        // the app's label.
        if (index >= 0 && index < classes.length) {
            try {
                // The array holds class names relative to the package, so "Main" becomes the
                // package name, a dot, then "Main".
                return pm.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app: the app's label below
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
