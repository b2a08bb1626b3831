/*
 * Only a namespace for AdPosition, whose single value NONE is passed to AdManager.loadAd.
 */
package com.mivorio.dev278432.app416902;

/**
 * Settings of the ads the screens ask AdManager for.
 */
public final class AdConfig {
    private AdConfig() {
    }

    /** Where an ad is placed on the screen. */
    public enum AdPosition {
        NONE
    }
}
