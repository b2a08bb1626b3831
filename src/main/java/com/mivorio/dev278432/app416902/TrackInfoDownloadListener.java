/*
 * Receives download results for one AudioItem: metadata goes to Radio83184.showTrackInfo together
 * with that item, and an error with reason -3 or -1 stores the failing file name in lastBadHtml,
 * while other reasons are ignored.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {

    private final Radio83184 radio;
    private final AudioItem item;

    TrackInfoDownloadListener(final Radio83184 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadata(final StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(final String fileName, final int reason) {
        if (reason == -3 || reason == -1) {

            // Remember the file that failed with one of these error codes.

            radio.lastBadHtml = fileName;
        }
    }
}
