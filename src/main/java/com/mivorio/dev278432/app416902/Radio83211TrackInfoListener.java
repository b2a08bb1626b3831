/*
 * Callback for a track info lookup on one AudioItem. It closes dialog 3 and stops the lookup on
 * Radio83211, copies the item's title and description plus any fetched artist, album and year into
 * the radio's fields, and then shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

/**
 * Fills the track info fields and shows dialog 2. With null info, artist, album and year are shown
 * blank.
 */
final class Radio83211TrackInfoListener implements
		TrackInfoListener {


    final Radio83211 radio;
    final AudioItem item;

    Radio83211TrackInfoListener(Radio83211 radio, AudioItem audioItem) {

        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        // Dialog 3 is removed and the task stopped before dialog 2 is shown.
        radio.removeDialog(3);
        radio.stopTrackInfoTask();
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on this path even when info was found.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.doClearInterface();
        radio.showingTrackInfo = true;
        radio.refreshDisplay();
        radio.showDialog(2);
    }
}
