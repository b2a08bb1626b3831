/*
 * Callback that fills the activity's track-info fields from a TrackInfo result and swaps the
 * progress dialog for the track-info dialog. A null result still shows the dialog with the item's
 * title and description, but blank artist, album and year.
 */
package com.mivorio.dev278432.app416902;

final class Radio83231TrackInfoLoadListener implements TrackInfoListener {
    final Radio83231 radio;
    final AudioItem item;

    Radio83231TrackInfoLoadListener(Radio83231 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3 is the "getting track info" progress dialog
        radio.removeDialog(3);
        // Clearing first ensures no field from the previously shown track survives into this one.
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
            radio.trackInfoShoutcast = "";
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoDescription = item.description;
        // Views are refreshed only after every field is set, then the dialog is prepared and
        // shown.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        // dialog 2 shows the track info
        radio.showDialog(2);
    }
}
