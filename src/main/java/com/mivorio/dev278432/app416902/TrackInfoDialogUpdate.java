/*
 * Fills the track info fields once track info arrives: the title and description come from the
 * item, and the artist, album and year come from the info. It then shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoDialogUpdate implements TrackInfoListener {

    final Radio90857 radio;
    final AudioItem item;

    TrackInfoDialogUpdate(final Radio90857 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);

        radio.stopTrackInfoLoading();

        radio.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year instead of keeping the values left by an
        // earlier item.
        if(info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

}
