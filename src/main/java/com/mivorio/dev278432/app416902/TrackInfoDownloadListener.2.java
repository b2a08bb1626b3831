/*
 * Hands successful stream metadata to Radio83195.showTrackInfo and, on error, keeps the returned
 * HTML for two status codes.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {

    final Radio83195 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Radio83195 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamMetadata metadata) {
        Radio83195.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(String html, int status) {
        // For any other status the HTML is dropped and lastBadHtml keeps its previous value.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }

}
