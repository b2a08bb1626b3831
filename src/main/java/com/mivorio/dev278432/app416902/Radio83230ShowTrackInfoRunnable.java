/*
 * Runnable that opens dialog 2 for one item when there are no extra track details, writing the
 * item's title and description into the activity's shared track-info fields before the dialog is
 * shown.
 */
package com.mivorio.dev278432.app416902;

final class Radio83230ShowTrackInfoRunnable implements Runnable {

    final Radio83230 radio;
    final AudioItem item;

    Radio83230ShowTrackInfoRunnable(Radio83230 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows dialog 2 using only the item. Artist, album, year and Shoutcast are blanked so that
     * values from an earlier track never appear.
     */
    @Override
    public final void run() {
        // dialog 3: track loading progress
        radio.removeDialog(3);
        radio.dismissTrackInfoProgressDialog();
        radio.dismissTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.clearTrackInfoSongRecord();
        // The flag is set before showDialog(2), so it is already true when the dialog is created
        // or prepared.
        radio.showingTrackInfo = true;
        // dialog 2: track info
        radio.showDialog(2);
    }
}
