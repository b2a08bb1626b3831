/*
 * Resolves a theme overlay named by an attribute, wraps a context in it, and reads text colours
 * from that wrapped context. getThemeResId feeds getThemedContext, and the colour getters expect
 * its result.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from a theme overlay (the stations use their toolbar_theme): the overlay's
 * resource id from a theme attribute, a context themed with it, and its text colours.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the attribute names in the context's theme, 0 when it names none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving follows references to the final value, whose resourceId is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or defaultColor when the theme has none. */
    public static int getSecondaryColor(Context themedContext, int defaultColor) {
        return getColor(themedContext, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context themedContext, int attr, int defaultColor) {
        // The array has one attribute, so the colour sits at index 0. For a colour state list,
        // getColor gives its default colour.
        TypedArray array = themedContext.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, defaultColor);
        // Recycled once the value is read; the array must not be used after this.
        array.recycle();
        return color;
    }
}
