/*
 * Reads the tags in the background with a MediaMetadataRetriever pointed at the asset's offset and
 * length inside the packaged file. It then hands the TrackInfo, or the listener's fallback, to
 * listener.onTrackInfo. The retriever and the descriptor are released in finally on every path, so
 * the caller must not use the descriptor after passing it in.
 */
package com.mivorio.dev278432.app416902;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged audio asset, opened by the caller, into a TrackInfo, then closes the
 * descriptor. Delivers the listener's unreadable() (null, or no tags for an EmptyOnFailure) when the
 * asset can't be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, so at least one must be passed.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Only runtime failures, such as setDataSource rejecting the data, lead here. The
            // fallback must be a TrackInfo or null, because onPostExecute casts it.
            return listener.unreadable();
        } finally {
            try {
                // release() declares an IOException; it and a failed close are only printed, so
                // they never replace the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
