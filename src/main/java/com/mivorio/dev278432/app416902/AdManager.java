/*
 * Static ad entry points that the screens call with a LinearLayout to fill and an AdBorder or
 * AdPosition. None of the methods keeps state or touches the layout, so they can be called in any
 * order, repeatedly, and before or after refresh and resetState.
 */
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

    public static void loadAdsWithBorder(Context context, LinearLayout adLayout, AdOptions.AdBorder border, boolean suppressAdMob) {
    }

    public static void displayContentAd(Context context, LinearLayout adLayout, AdOptions.AdBorder border, boolean suppressAdMob) {
    }

    public static void loadAd(Context context, LinearLayout adLayout, AdConfig.AdPosition position, boolean suppressAdMob) {
    }

    /** Called when a screen comes back. */
    public static void refresh() {
    }

    public static void resetState() {
    }
}
