/*
 * Sorts playlist states into loading, expanding and saving groups, each with its outcomes, and
 * keeps UNKNOWN for no state.
 */
package com.mivorio.dev278432.app416902;

/**
 * Where a PlaylistManager stands with a playlist. Managers store it by name and broadcast it;
 * stations read it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, CANCELLED_LOADING, ERROR_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
