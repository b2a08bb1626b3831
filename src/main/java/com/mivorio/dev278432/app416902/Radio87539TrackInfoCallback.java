/*
 * Callback for a track lookup result on Radio87539: it removes dialog 3, replaces the retriever by
 * cancelling the old one and creating a new one, fills the track-info fields from the item and the
 * result, and opens dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio87539TrackInfoCallback implements TrackInfoListener {
    final Radio87539 radio;
    final AudioItem item;

    Radio87539TrackInfoCallback(Radio87539 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The track info dialog currently being displayed should be replaced by this one, no matter the
        // track info retrieved (even if null). So first dismiss the track info dialog:
        radio.removeDialog(3);
        // The old retriever is cancelled here and a new one is created below, so results from an
        // earlier request cannot overwrite this one.
        radio.cancelTrackInfoRetriever();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
            // Both branches empty trackInfoShoutcast, so its value never depends on the result.
            radio.trackInfoShoutcast = "";
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoDescription = item.description;

        // createTrackInfoRetriever is called only after every field, including the description,
        // has been written.
        radio.createTrackInfoRetriever();
        // showingTrackInfo becomes true between creating the retriever and calling
        // refreshTrackInfo.
        radio.showingTrackInfo = true;
        // The track info is refreshed after the fields are set and before showDialog(2).
        radio.refreshTrackInfo();
        radio.showDialog(2);
    }
}
