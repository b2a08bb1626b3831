/*
 * Callback contract for file-tag lookups. What a failed read delivers comes from the listener's
 * unreadable(): null by default, and an empty TrackInfo for EmptyOnFailure listeners.
 */
package com.mivorio.dev278432.app416902;

/**
 * Receives the tags an AssetInfoTask or RemoteInfoTask read, on the UI thread.
 */
public interface TrackInfoListener {
    /** info is null when the file could not be read (TrackInfo.empty() for an EmptyOnFailure). */
    void onTrackInfo(TrackInfo info);

    /** The task was cancelled; no result follows. */
    default void onCancelled() {
    }

    /** What a task delivers when the file could not be read. */
    default TrackInfo unreadable() {
        // Null by default, so onTrackInfo implementations must check for it.
        return null;
    }

    /**
     * A listener whose callback reads the result without a null check (the file callbacks of Radio83178,
     * 83188, 83200, 83205 and 83226): a file that can't be read gives it a TrackInfo with no tags.
     */
    interface EmptyOnFailure extends TrackInfoListener {
        @Override
        default TrackInfo unreadable() {
            return TrackInfo.empty();
        }
    }
}
