/*
 * Runnable that shows dialog 2 for an item with no lookup data. It calls prepareTrackInfoDialog
 * before writing the fields, blanks every field except the title and description, and sets
 * showingTrackInfo after updateTrackInfoViews.
 */
package com.mivorio.dev278432.app416902;

final class Radio83194ShowInfoRunnable implements Runnable {
    final Radio83194 radio;
    final AudioItem item;

    Radio83194ShowInfoRunnable(Radio83194 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
