/*
 * Receives the outcome of one item's stream-info download: metadata goes to the activity's
 * showTrackInfo together with the stored item, and certain error codes keep the returned text in
 * lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio83230StreamInfoListener implements StreamInfoTask.DownloadListener2 {

    final Radio83230 radio;
    final AudioItem item;

    Radio83230StreamInfoListener(Radio83230 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badHtml, int error) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        // ignored.
        if (error == -3 || error == -1) {
            radio.lastBadHtml = badHtml;
        }
    }
}
