/*
 * A Runnable that shows the track-info dialog for an item using only its title and description. It
 * blanks the artist, album, year and shoutcast fields so that values from an earlier track are not
 * shown, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class ShowTrackInfoTask implements Runnable {
    final Radio83196 radio;
    final AudioItem item;

    ShowTrackInfoTask(final Radio83196 _radio, final AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.prepareTrackInfoDialog();
        radio.trackTitle = item.title;
        radio.trackDescription = item.description;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
