/*
 * Applies a track info lookup result for one AudioItem to Radio87721 and opens dialog 2, taking
 * title and description from the item and artist, album and year from the result.
 */
package com.mivorio.dev278432.app416902;

final class Radio87721TrackInfoListener implements TrackInfoListener {
    final Radio87721 radio;
    final AudioItem item;

    Radio87721TrackInfoListener(Radio87721 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        // The title is taken from the item even when a result arrives.
        radio.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year left blank.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on every call so no Shoutcast value from an earlier item remains.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after all fields are written; prepareTrackInfoDialog then follows showingTrackInfo
        // and precedes showDialog(2).
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
