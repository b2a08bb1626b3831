/*
 * Applies a track info lookup result for one AudioItem to Radio90858: after removing dialog 3 and
 * hiding the progress it fills the fields, calls updateNowPlaying, sets showingTrackInfo,
 * refreshes the views and opens dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio90858TrackInfoListener implements TrackInfoListener {
    final Radio90858 radio;
    final AudioItem item;

    Radio90858TrackInfoListener(Radio90858 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Removes dialog 3 and opens dialog 2 with fresh track fields. Without trackInfo, artist,
     * album and year become empty, so earlier values never linger. Title and description always
     * come from the item.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        // The title comes from the item whatever the result holds.
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
            // Shoutcast and description are set the same way in both branches; only artist, album
            // and year depend on the result.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
        }
        // The fields are all assigned before these calls, so the refreshed views read the new
        // values.
        radio.updateNowPlaying();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoViews();
        radio.showDialog(2);
    }
}
