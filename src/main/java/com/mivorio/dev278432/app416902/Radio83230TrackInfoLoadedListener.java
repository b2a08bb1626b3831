/*
 * Callback for a finished track-info lookup that removes dialog 3, copies the item's title and
 * description plus the result's artist, album and year into the activity's shared fields, and only
 * then opens dialog 2. Every field is written before showDialog(2) runs.
 */
package com.mivorio.dev278432.app416902;

final class Radio83230TrackInfoLoadedListener implements TrackInfoListener {

    final Radio83230 radio;
    final AudioItem item;

    Radio83230TrackInfoLoadedListener(Radio83230 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3: track loading progress
        radio.removeDialog(3);
        radio.dismissTrackInfoProgressDialog();
        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year reset to empty
        // strings so values from the previous track are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whether or not trackInfo is present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.clearTrackInfoSongRecord();
        radio.showingTrackInfo = true;
        // Unlike Radio83230ShowTrackInfoRunnable, the old track-info dialog is dismissed here only
        // after the fields are written, not before.
        radio.dismissTrackInfoDialog();
        // dialog 2: track info
        radio.showDialog(2);
    }
}
