/*
 * Opens dialog 2 on Radio90858 with the track info built only from one AudioItem, after removing
 * dialog 3 and hiding the track info progress.
 */
package com.mivorio.dev278432.app416902;

final class Radio90858ShowInfoRunnable implements Runnable {
    final Radio90858 radio;
    final AudioItem item;

    Radio90858ShowInfoRunnable(Radio90858 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows only the item's title and description, with the other fields blank. The views refresh
     * before the fields change, while updateNowPlaying and showDialog come after.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.updateTrackInfoViews();
        // All six fields are overwritten, so nothing from an earlier item remains in them.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateNowPlaying();
        // Set just before dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
