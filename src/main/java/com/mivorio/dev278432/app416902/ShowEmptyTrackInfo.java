/*
 * Runnable that closes the progress dialog and shows the track-info dialog for an item using only
 * its title and description. Artist, album, year and Shoutcast are blanked.
 */
package com.mivorio.dev278432.app416902;

final class ShowEmptyTrackInfo implements Runnable {
    final Radio83231 radio;
    final AudioItem item;

    ShowEmptyTrackInfo(Radio83231 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 is the "getting track info" progress dialog
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, and the views are refreshed
        // afterwards.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // dialog 2 shows the track info
        radio.showDialog(2);
    }
}
