/*
 * Single-value enum of the ways an interstitial helper can show its ad.
 */
package com.mivorio.dev278432.app416902;

/**
 * How an interstitial helper shows its ad.
 */
public enum InterstitialShowMode {
    HANDLED_BY_SUBCLASS
}
