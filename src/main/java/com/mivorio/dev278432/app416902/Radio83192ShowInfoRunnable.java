/*
 * Runnable that opens dialog 2 for one item when no lookup data is used. It removes dialog 3,
 * stops loading and calls prepareTrackInfoDialog before writing the radio's shared fields. It then
 * refreshes the views and sets showingTrackInfo last before showing the dialog.
 */
package com.mivorio.dev278432.app416902;

final class Radio83192ShowInfoRunnable
implements Runnable {
    Radio83192ShowInfoRunnable(Radio83192 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Opens dialog 2 with only the item's title and description; artist, album, year and
        // Shoutcast are all blank. The scroll position is saved before the fields are filled.
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLoading();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        // One empty string is shared by artist, album, year and shoutcast, which gives the same
        // result as four separate empty literals.
        String string = "";
        this.radio.trackInfoArtist = string;
        this.radio.trackInfoAlbum = string;
        this.radio.trackInfoYear = string;
        this.radio.trackInfoShoutcast = string;
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final Radio83192 radio;
    final AudioItem item;
}
