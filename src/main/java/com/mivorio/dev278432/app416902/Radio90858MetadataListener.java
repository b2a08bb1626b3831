/*
 * Holds a Radio90858 and one AudioItem for a stream info download: onMetadata passes that item and
 * the result to showTrackInfo, and onError may keep the html in lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

/**
 * Stream-info callbacks for one item. Metadata goes to the activity's track-info display.
 */
final class Radio90858MetadataListener implements StreamInfoTask.DownloadListener2 {
    final Radio90858 radio;
    final AudioItem item;

    Radio90858MetadataListener(Radio90858 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onMetadata(StreamMetadata result) {
        radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int httpStatus) {
        // Only statuses -3 and -1 keep the returned HTML. Any other status discards it.
        if (httpStatus == -3 || httpStatus == -1) {
            // A kept html replaces any earlier one.
            radio.lastBadHtml = html;
        }
    }
}
