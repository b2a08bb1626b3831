/*
 * Callback for a finished track lookup on Radio83233: it takes the title and description from the
 * item, and artist, album and year from the result when there is one, then opens dialog 2. The
 * shoutcast field is blanked in both cases.
 */
package com.mivorio.dev278432.app416902;

final class Radio83233TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Radio83233 radio;
    final /* synthetic */ AudioItem item;

    Radio83233TrackInfoListener(final Radio83233 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metaData) {
        radio.removeDialog(3);
        radio.cancelTrackInfoLookup();
        radio.infoTitle = item.title;
        // Null metadata clears artist, album and year so values from the previous track are not
        // shown.
        if (metaData != null) {
            radio.infoArtist = metaData.artist;
            radio.infoAlbum = metaData.album;
            radio.infoYear = metaData.year;
        }
        else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        // Called after every info field is set, and showDialog comes last so the dialog sees the
        // filled values.
        radio.populateIdentityMore();
        radio.showingTrackInfo = true;
        // refreshControls runs here with showingTrackInfo already true and after
        // populateIdentityMore.
        radio.refreshControls();
        radio.showDialog(2);
    }
}
