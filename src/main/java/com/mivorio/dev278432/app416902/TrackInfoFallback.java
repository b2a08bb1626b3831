/*
 * Shows the track info dialog for an AudioItem using only the item's own title and description,
 * with artist, album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoFallback implements Runnable {
    private final Radio83184 radio;
    private final AudioItem item;

    TrackInfoFallback(final Radio83184 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {

        // Close the progress dialog and show the track info dialog without extra details.

        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.prepareTrackInfoDialog();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        // All track fields are assigned before this refresh so the views show the new values when
        // dialog 2 opens.
        radio.updateTrackInfoViews();
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
