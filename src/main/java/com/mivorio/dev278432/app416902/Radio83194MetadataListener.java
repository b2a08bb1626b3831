/*
 * Hands download results for one item to the radio. The StreamMetadata parameter, named trackInfo,
 * is passed to showTrackInfo unchanged, and error HTML is kept only for result codes -3 and -1.
 */
package com.mivorio.dev278432.app416902;

final class Radio83194MetadataListener implements StreamInfoTask.DownloadListener2 {
    final Radio83194 radio;
    final AudioItem item;

    Radio83194MetadataListener(Radio83194 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only result codes -3 and -1 keep the returned html in lastBadHtml. Other errors are
        // ignored.
        if (resultCode == -3 || resultCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
