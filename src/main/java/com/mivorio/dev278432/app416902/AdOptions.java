/*
 * Only a namespace for AdBorder, whose single value NONE goes to AdManager's border-taking calls.
 */
package com.mivorio.dev278432.app416902;

/**
 * Options for the ads the screens ask AdManager for.
 */
public final class AdOptions {
    private AdOptions() {
    }

    /** The border drawn around an ad. */
    public enum AdBorder {
        NONE
    }
}
