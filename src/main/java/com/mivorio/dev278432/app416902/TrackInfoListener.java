package com.mivorio.dev278432.app416902;

/**
 * Receives the tags an AssetInfoTask or RemoteInfoTask read, on the UI thread.
 */
public interface TrackInfoListener {
    /** info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);

    /** The task was cancelled; no result follows. */
    default void onCancelled() {
    }
}
