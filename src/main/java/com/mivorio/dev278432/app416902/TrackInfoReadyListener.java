/*
 * Fills Radio83184's track fields from a TrackInfo result and the AudioItem, then refreshes the
 * views and opens dialog 2. A null TrackInfo gives empty artist, album and year. The shoutcast
 * field is always empty, and the title and description always come from the item.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoReadyListener implements TrackInfoListener {

    private final Radio83184 radio;
    private final AudioItem item;

    TrackInfoReadyListener(final Radio83184 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {

        // Close the progress dialog and show the track info dialog.

        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.trackTitle = item.title;
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        // The views are refreshed before prepareTrackInfoDialog and showDialog, so the dialog
        // opens with the fields just set.
        radio.updateTrackInfoViews();
        radio.trackInfoShowing = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
