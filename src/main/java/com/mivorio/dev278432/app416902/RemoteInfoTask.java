/*
 * Looks up tags for one URI string and hands the outcome to the listener given at construction: a
 * TrackInfo, or whatever unreadable() returns. onCancelled forwards a cancellation to the
 * listener's own onCancelled.
 */
package com.mivorio.dev278432.app416902;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at an http(s) URL or a local path into a TrackInfo. Delivers the
 * listener's unreadable() (null, or no tags for an EmptyOnFailure) when the file can't be read.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        // Only the first argument is read; a null one throws inside the try and ends in
        // unreadable().
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return listener.unreadable();
        } finally {
            try {
                // Runs on every path, so the retriever is released before any result is delivered.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast needs doInBackground to return a TrackInfo or null.
        listener.onTrackInfo((TrackInfo) result);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
