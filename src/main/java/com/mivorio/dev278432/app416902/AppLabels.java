/*
 * Answers the screens' questions about the app's name, theme and ids from the application's own
 * info. Every index leads to getLabel, which ignores the index and loads the application label
 * through the package manager, so any index gives the same text.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.content.Intent;

/**
 * The app's label and theme as the screens show them. The app has one label, so every label
 * index gives the same text.
 */
public final class AppLabels {
    private AppLabels() {
    }

    /** Index of the label the screens use. */
    public static int getLabelId(Context context) {
        return 0;
    }

    public static int getDefaultTitleIndex(Context context) {
        return getLabelId(context);
    }

    /** The app label for that index. */
    public static String getLabel(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppName(Context context, int index) {
        return getLabel(context, index);
    }

    /**
     * An explicit intent for that activity class inside this app.
     */
    public static Intent createIntent(Context context, Class<?> activityClass) {
        return new Intent(context, activityClass);
    }

    public static int getThemeId(Context context) {
        // The theme resource set on the application, or 0 when none is set.
        return context.getApplicationInfo().theme;
    }

    /** Where ads go; ads are stand-ins that show nothing. */
    public static int getAdPlacement(Context context) {
        return 0;
    }

    public static int getAppId(Context context) {
        return 0;
    }
}
