/*
 * Shares one AsyncTask base among the info lookups and adapts a single listener to both callback
 * types.
 */
package com.mivorio.dev278432.app416902;

import android.os.AsyncTask;

/**
 * Base of the lookups behind a station's "Track info" item (StreamInfoTask, AssetInfoTask, RemoteInfoTask).
 * The station keeps the running one to cancel it. Results reach the listener on the UI thread, in
 * onPostExecute; a cancelled task delivers none.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * One listener for all three tasks, for stations that show only stream metadata: file tags arrive as
     * onMetadata(StreamMetadata.empty()).
     */
    public interface Listener extends StreamInfoTask.DownloadListener2, TrackInfoListener {
        @Override
        default void onTrackInfo(TrackInfo info) {
            // The tags themselves are dropped. Only the empty metadata marker arrives, which such
            // a station can recognise by reference.
            onMetadata(StreamMetadata.empty());
        }

        /**
         * Needed because DownloadListener2 and TrackInfoListener each declare a default
         * onCancelled, and Java requires the clash to be resolved here.
         */
        @Override
        default void onCancelled() {
        }
    }

    /** Radio154465's listener: file tags arrive as an item, one with no metadata when the file can't be read. */
    public interface ItemListener extends Listener, TrackInfoListener.EmptyOnFailure {
        void onTrackInfo(AudioItem info);

        @Override
        default void onTrackInfo(TrackInfo info) {
            // Through EmptyOnFailure, a failed read reaches here as TrackInfo.empty() rather than
            // null.
            onTrackInfo(info.toItem());
        }
    }
}
