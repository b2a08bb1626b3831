/*
 * Each synchronized next() call returns the counter plus one, starting at 1, so two concurrent
 * calls get different values.
 */
package com.mivorio.dev278432.app416902;

/**
 * Hands out request codes that keep the app's PendingIntents apart.
 */
public final class RequestCodes {
    private static int lastCode;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++lastCode;
    }
}
