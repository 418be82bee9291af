package com.beldanix.show.de.piolin.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app theme. The screens tint their controls from the toolbar theme:
 * resolveThemeAttr(ctx, R.attr.toolbar_theme) gives the overlay style, getThemedContext applies it,
 * and getPrimaryColor / getSecondaryColor read its text colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource id a theme attribute points to (e.g. a style), or 0 if the theme lacks it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return a context whose theme is the given one with the style applied over it.
     */
    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /**
     * @return the primary text colour of a (themed) context.
     */
    public static int getPrimaryColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * @return the secondary text colour of a (themed) context, or the fallback if it has none.
     */
    public static int getSecondaryColor(Context themed, int fallback) {
        return readColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * @return the colour value of a theme colour attribute such as R.attr.colorPrimary, 0 if unset.
     */
    public static int getColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    private static int readColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // A colour state list gives its default colour.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
