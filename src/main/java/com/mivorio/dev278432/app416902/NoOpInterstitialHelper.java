/*
 * Inert interstitial helper: no ad is ever loaded, requested or shown, auto-show is off and
 * release does nothing. It does not override getProviderName, so whatever the base class returns
 * applies.
 */
package com.mivorio.dev278432.app416902;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean canShowInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isAdLoaded() {
        return false;
    }

    @Override
    protected final boolean canRequestAd(Activity activity) {
        return false;
    }

	@Override
    protected final InterstitialShowMode getDisplayMode() {
		return InterstitialShowMode.HANDLED_BY_SUBCLASS;
	}
	
	@Override
    protected final boolean isAutoShow() {
		return false;
	}
	
    @Override
    protected final void releaseResources() {
    }

}
