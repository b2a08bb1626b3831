/*
 * Applies a TrackInfo lookup result for one AudioItem to Radio83181. Loading is stopped, and the
 * shared trackInfo fields are filled from the result and the captured item. The views are then
 * updated, showingTrackInfo is set and prepareTrackInfoDialog runs before dialog 2 opens.
 */
package com.mivorio.dev278432.app416902;

final class Radio83181TrackInfoListener implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every field is set.
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLoading();
        this.radio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so values from an earlier item are not
        // shown.
        if (info != null) {
            // Values from a non-null result are copied unchanged, so null fields inside it stay
            // null.
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Empty on both branches, whatever the lookup returned.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        // Set after the view update and before the dialog is shown.
        this.radio.showingTrackInfo = true;
        // This restores the scroll after the fields change, while Radio83181ShowInfoRunnable
        // restores it before.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }

    final Radio83181 radio;

    final AudioItem item;


    Radio83181TrackInfoListener(Radio83181 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;

    }
}
