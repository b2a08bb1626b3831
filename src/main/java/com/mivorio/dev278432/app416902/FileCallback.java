/*
 * Handles a track-info answer for one AudioItem. It copies the answer and the item's own fields
 * into the track-info fields of Radio83213, refreshes their views and then shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class FileCallback implements TrackInfoListener {
    final Radio83213 radio;
    final AudioItem item;

    FileCallback(Radio83213 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Every field is filled before showDialog(2), so the dialog
        // shows this item's values.
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLoading();
        // The title and description always come from the item, never from the answer.
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank rather than
        // null.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Cleared on every call, so a value left from an earlier item is not shown with this one.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
