/*
 * Binds one Radio83181 and one AudioItem. When run, it closes dialog 3, calls stopTrackInfoLoading
 * and prepareTrackInfoDialog, and writes the six shared trackInfo fields. It then updates the
 * views and sets showingTrackInfo before showDialog(2), so the dialog opens only after the data is
 * in place.
 */
package com.mivorio.dev278432.app416902;

/**
 * Shows only the item's own title and description. The other fields are cleared so values from a
 * previous item do not carry over.
 */
final class Radio83181ShowInfoRunnable implements Runnable {
    Radio83181ShowInfoRunnable(Radio83181 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLoading();
        // In this path prepareTrackInfoDialog is called before any field is written.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Runs only after all six fields hold this item's values.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final Radio83181 radio;

    final AudioItem item;


}
