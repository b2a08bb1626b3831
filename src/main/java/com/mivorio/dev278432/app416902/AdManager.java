package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens call it where ads would load, and it shows, loads
 * and sends nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Context context, LinearLayout adLayout) {
    }

    /** border is an AdOptions.AdBorder. */
    public static void loadAdsWithBorder(Context context, LinearLayout adLayout, Object border, boolean suppressAdMob) {
    }

    /** border is an AdOptions.AdBorder. */
    public static void displayContentAd(Context context, LinearLayout adLayout, Object border, boolean suppressAdMob) {
    }

    /** position is an AdConfig.AdPosition. */
    public static void loadAd(Context context, LinearLayout adLayout, Object position, boolean suppressAdMob) {
    }

    /** Called when a screen comes back. */
    public static void refresh() {
    }

    public static void resetState() {
    }
}
