/*
 * Runnable that shows dialog 2 for one item using only its title and description. It first removes
 * dialog 3 and stops loading, then blanks the artist, album, year and shoutcast fields and
 * refreshes the views.
 */
package com.mivorio.dev278432.app416902;

final class TrackDisplayTask implements Runnable {
    final Radio90857 radio;

    final AudioItem item;

    TrackDisplayTask(final Radio90857 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
