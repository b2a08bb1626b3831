/*
 * Forwards fetched track info for one item to the activity's showTrackInfo. On an error, only
 * codes -3 and -1 record the failing URL in lastBadHtml; any other code is ignored.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
    final Radio83231 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio83231 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(FetchedTrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int httpStatusCode) {
        switch (httpStatusCode) {
            case -3:
            case -1:
                radio.lastBadHtml = url;
                break;
        }
    }
}
