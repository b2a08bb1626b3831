package com.mivorio.dev278432.app416902;

/**
 * Options of the ad stand-in: the border drawn around an ad.
 */
public final class AdOptions {
    private AdOptions() {
    }

    public enum AdBorder {
        NONE
    }
}
