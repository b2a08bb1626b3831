/*
 * Receives category, action and label events from the screens; logEvent keeps no state and returns
 * at once.
 */
package com.mivorio.dev278432.app416902;

/**
 * Stand-in for the analytics service: events are dropped, nothing is sent.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
    }
}
