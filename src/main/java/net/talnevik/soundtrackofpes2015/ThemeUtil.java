/*
 * Static helpers that read colors and style references from a context's theme, either through
 * resolveAttribute or through obtainStyledAttributes, and wrap a context in another theme.
 */
package net.talnevik.soundtrackofpes2015;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Resolves attributes of a context's theme.
 */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; if the attribute isn't found the
        // result is ignored, data stays 0 and reads as transparent black.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The style the attribute names, or 0 when the theme has none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false keeps the reference itself, the style's resource id, instead of
        // following it.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Context wrapContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    public static int getSecondaryTint(Context context, int defaultTint) {
        return getAttrColor(context, android.R.attr.textColorSecondary, defaultTint);
    }

    private static int getAttrColor(Context context, int attr, int defaultColor) {
        // Only index 0 exists; getColor reduces a color state list to its default color, and the
        // default is used when the attribute is missing.
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the array is returned on every path and must not be used
            // afterwards.
            a.recycle();
        }
    }
}
