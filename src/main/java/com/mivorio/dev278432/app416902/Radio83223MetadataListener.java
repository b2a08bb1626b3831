/*
 * Adapter between a StreamInfoTask and Radio83223 for one item. Apart from the two references it
 * keeps no state, and its callbacks only write to radio.
 */
package com.mivorio.dev278432.app416902;

/**
 * Listener bound to one AudioItem. It forwards results to Radio83223.showTrackInfo.
 */
final class Radio83223MetadataListener implements StreamInfoTask.DownloadListener2 {
    final Radio83223 radio;
    /**
     * Captured when the fetch starts, so a late result is paired with the item that was asked
     * about.
     */
    final AudioItem item;

    Radio83223MetadataListener(Radio83223 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata trackInfo2) {
        this.radio.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;
        }
    }
}
