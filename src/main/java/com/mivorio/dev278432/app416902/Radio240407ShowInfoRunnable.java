/*
 * Holds one Radio240407 and one AudioItem. When run, it overwrites the radio's six shared
 * trackInfo fields from the item alone and opens dialog 2, with showingTrackInfo already set to
 * true.
 */
package com.mivorio.dev278432.app416902;

final class Radio240407ShowInfoRunnable implements Runnable {

    Radio240407ShowInfoRunnable(Radio240407 self, AudioItem audioitem) {
        super();
        this.radio = self;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Opens the info dialog with only the item's title and description. Artist, album, year
        // and Shoutcast are all cleared.
        radio.removeDialog(3);
        // resetCheckedRefreshLive and setFavourite both run here before any field is assigned.
        radio.resetCheckedRefreshLive();
        radio.setFavourite();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called only after all six fields hold this item's values.
        radio.showDeleteInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final AudioItem item;

    final Radio240407 radio;
}
