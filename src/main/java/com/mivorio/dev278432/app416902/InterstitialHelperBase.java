/*
 * Abstract contract that each interstitial ad provider implements; subclasses supply the readiness
 * checks, the display mode, the auto-show flag and the cleanup.
 */
package com.mivorio.dev278432.app416902;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers: each provider answers whether an ad can be requested,
 * is loaded and can be shown, and how it is shown.
 */
public abstract class InterstitialHelperBase {
    /**
     * Subclasses override this to name their provider; the base returns none.
     */
    public String getProviderName() {
        return "none";//NO-NLS
    }

    protected abstract boolean canShowInterstitial(Activity activity);

    protected abstract boolean isAdLoaded();

    protected abstract boolean canRequestAd(Activity activity);

    protected abstract InterstitialShowMode getDisplayMode();

    protected abstract boolean isAutoShow();

    protected abstract void releaseResources();
}
