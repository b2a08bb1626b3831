/*
 * Completion callback for a track-info lookup of one AudioItem in Radio83223. It writes the item's
 * title and description and the lookup's artist, album and year into the radio's trackInfo fields.
 * It then refreshes the views and opens dialog 2. The steps match Radio83223ShowInfoRunnable,
 * except that prepareTrackInfoDialog runs last here.
 */
package com.mivorio.dev278432.app416902;

final class Radio83223TrackInfoListener implements TrackInfoListener {
    final Radio83223 radio;
    final AudioItem item;

    Radio83223TrackInfoListener(Radio83223 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLoading();
        this.radio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so values from an earlier item do not
        // remain. trackInfoShoutcast is always cleared.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // All fields are set before updateTrackInfoViews and showDialog(2) run.
        this.radio.updateTrackInfoViews();
        // Set before prepareTrackInfoDialog and showDialog(2), so both already see the flag as
        // true.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
