/*
 * Passes a StreamInfoTask result for one item to a Radio83213. Metadata opens showTrackInfoDialog.
 * A failure goes through the inherited onFailure: onError first gets the stream URL, then
 * showTrackInfoDialog gets null.
 */
package com.mivorio.dev278432.app416902;

final class StreamCallback implements StreamInfoTask.DownloadListener2 {
    final Radio83213 radio;
    final AudioItem item;

    StreamCallback(Radio83213 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.radio.showTrackInfoDialog(this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message, in lastBadHtml. Every other error code is dropped
        // with no effect.
        if ((((code == -3)))
                || ((code == -1))) {
            this.radio.lastBadHtml = message;
        }
    }
}
