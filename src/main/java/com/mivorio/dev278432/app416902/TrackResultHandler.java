/*
 * Forwards stream metadata, with the item it was requested for, to radio.showTrackInfo. On error
 * it keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class TrackResultHandler implements StreamInfoTask.DownloadListener2 {
    final Radio83196 radio;
    final AudioItem item;

    TrackResultHandler(final Radio83196 _radio, final AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onMetadata(final StreamMetadata md) {
        radio.showTrackInfo(item, md);
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        // Only response codes -3 and -1 record the HTML; any other code leaves lastBadHtml
        // unchanged.
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
