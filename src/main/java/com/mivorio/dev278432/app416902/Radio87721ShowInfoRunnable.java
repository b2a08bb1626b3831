/*
 * Opens dialog 2 on Radio87721 for one AudioItem without a looked-up track info, after removing
 * dialog 3, stopping track info loading and preparing the dialog.
 */
package com.mivorio.dev278432.app416902;

final class Radio87721ShowInfoRunnable implements Runnable {
    final Radio87721 radio;
    final AudioItem item;

    Radio87721ShowInfoRunnable(Radio87721 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog 2 as the track info listener, but only with the item's title and
        // description. Every other field is blank.
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after all six fields hold this item's values, and showingTrackInfo is set before
        // dialog 2 opens.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
