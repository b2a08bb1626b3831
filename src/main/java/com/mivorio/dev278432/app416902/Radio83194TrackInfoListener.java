/*
 * Fills the radio's shared trackInfo fields from the item and an optional lookup result, then
 * opens dialog 2. Dialog 3 is removed and loading stopped first. A null info leaves artist, album
 * and year as empty strings rather than their earlier values.
 */
package com.mivorio.dev278432.app416902;

final class Radio83194TrackInfoListener implements TrackInfoListener {
    final Radio83194 radio;
    final AudioItem item;

    Radio83194TrackInfoListener(Radio83194 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Blank whether info is null or not.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
