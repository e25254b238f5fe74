/*
 * Resolves the label shown for one of the app's activities. It picks the activity's class from a
 * string-array resource by position and asks the package manager for that activity's label.
 */
package net.talnevik.soundtrackofpes2015;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at that index of activity_000_classes; "" for an index outside it.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        // The array holds names relative to the package, so an entry "X" resolves to the package
        // name plus ".X".
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
