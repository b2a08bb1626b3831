/*
 * Handles the result of a track-info lookup for the item fixed at construction. It fills the
 * radio's shared trackInfo fields from the item and the result, and refreshes the views with
 * updateTrackInfoViews. It then opens dialog 2. Each step writes into the radio, so the listener
 * itself keeps no state beyond the radio and the item.
 */
package com.mivorio.dev278432.app416902;

final class Radio83192TrackInfoListener
implements TrackInfoListener {
    Radio83192TrackInfoListener(Radio83192 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the loaded details.
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLoading();
        this.radio.trackInfoTitle = this.item.title;
        // Null track info still opens the dialog, with artist, album and year blank. The title and
        // description always come from the item, and the Shoutcast field is always cleared.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            // radio83192 and this.radio are the same object, so all three blank values land on the
            // same radio.
            Radio83192 radio83192 = this.radio;
            String string = "";
            this.radio.trackInfoArtist = string;
            radio83192.trackInfoAlbum = string;
            this.radio.trackInfoYear = string;
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        // The flag and scroll position are set before showDialog(2) so that state is recorded when
        // the dialog appears.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }

    final Radio83192 radio;
    final AudioItem item;
}
