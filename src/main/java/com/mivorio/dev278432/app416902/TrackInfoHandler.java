/*
 * A TrackInfoListener that fills the radio's track fields from the item and the returned
 * TrackInfo, refreshes the views, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoHandler implements TrackInfoListener {
    final Radio83196 radio;
    final AudioItem item;

    TrackInfoHandler(final Radio83196 _radio, final AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackMd) {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.trackTitle = item.title;
        // A null result blanks artist, album and year, so values from a previously shown track are
        // not left in the fields.
        if (trackMd != null) {
            radio.trackArtist = trackMd.artist;
            radio.trackAlbum = trackMd.album;
            radio.trackYear = trackMd.year;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";        
        radio.trackDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
