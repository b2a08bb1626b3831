/*
 * Runnable that fills Radio83211's track info fields from a single AudioItem, with no looked-up
 * data, and opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev278432.app416902;

/**
 * Shows only the item's own title and description, with all other fields blank. Unlike
 * Radio83211TrackInfoListener, the display is refreshed before the fields are set.
 */
final class Radio83211ShowInfoRunnable implements Runnable {

    final Radio83211 radio;
    final AudioItem item;

    Radio83211ShowInfoRunnable(Radio83211 radio, AudioItem audioItem) {

        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        radio.stopTrackInfoTask();
        radio.refreshDisplay();
        // Title and description come from the item, and the four other fields get empty strings
        // rather than null.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.doClearInterface();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
