/*
 * Interstitial helper registered under the provider name "appbrain" that never has an ad: it
 * reports nothing loaded, refuses every show and request check, turns auto-show off, leaves
 * display to the subclass mode and has nothing to release.
 */
package com.mivorio.dev278432.app416902;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public final String getProviderName() {
        return "appbrain";//NO-NLS
    }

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
