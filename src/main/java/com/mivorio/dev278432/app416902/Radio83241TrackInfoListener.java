/*
 * Receives a track lookup result for one item on Radio83241: it removes dialog 3, calls
 * stopTrackInfoLoading, fills the shared track-info fields, and opens dialog 2 last.
 */
package com.mivorio.dev278432.app416902;

final class Radio83241TrackInfoListener implements TrackInfoListener {

    final Radio83241        radio;

    final AudioItem item;

    Radio83241TrackInfoListener(Radio83241 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        // Null track info still opens the dialog, with artist, album and year blank and the item's
        // own title and description.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is emptied on both branches, so no earlier value survives.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // updateTrackInfoViews runs after every field assignment, so it sees the values just
        // written.
        radio.updateTrackInfoViews();
        // Set before showDialog(2), so the flag is already true when the dialog appears.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
