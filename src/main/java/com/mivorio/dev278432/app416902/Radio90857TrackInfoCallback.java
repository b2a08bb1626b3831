/*
 * Handles stream metadata results for one audio item. Metadata opens the track info dialog on the
 * radio object for that item; an error keeps the returned HTML in lastBadHtml, but only for codes
 * -3 and -1.
 */
package com.mivorio.dev278432.app416902;

final class Radio90857TrackInfoCallback implements StreamInfoTask.DownloadListener2 {
	final Radio90857 radio;

    final AudioItem item;

    Radio90857TrackInfoCallback(final Radio90857 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        radio.showTrackInfoDialog(this.item, metadata);
    }

    @Override
    public final void onError(final String html, final int errorID) {
        if(errorID == -3 || errorID == -1) {
            // keep the returned text for these error codes
            radio.lastBadHtml = html;
        }
    }

}
