/*
 * Callbacks for a stream info download about one AudioItem: onMetadata passes the item and result
 * to Radio87721's showTrackInfo, and onError may keep the message in lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio87721MetadataListener implements StreamInfoTask.DownloadListener2 {
    final Radio87721 radio;
    final AudioItem item;

    Radio87721MetadataListener(Radio87721 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // The item passed on is always the one given at construction.
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // only these error codes keep their message
        if (code == -3 || code == -1) {
            // Only codes -3 and -1 record the message. Other codes leave the previous
            // streamErrorMessage in place.
            radio.lastBadHtml = message;
        }
    }
}
