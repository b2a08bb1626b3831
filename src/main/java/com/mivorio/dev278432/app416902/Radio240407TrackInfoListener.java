/*
 * Applies a TrackInfo lookup result for one AudioItem to Radio240407 and then opens dialog 2. The
 * result supplies artist, album and year, and the captured item supplies title and description.
 * After the fields are set, showDeleteInfo and setFavourite run and showingTrackInfo is set before
 * showDialog(2).
 */
package com.mivorio.dev278432.app416902;

final class Radio240407TrackInfoListener implements TrackInfoListener {

    Radio240407TrackInfoListener(Radio240407 self, AudioItem audioitem) {
        super();
        this.radio = self;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 and resets the live-refresh check before the info dialog opens.
        radio.removeDialog(3);
        radio.resetCheckedRefreshLive();
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so that values from an earlier item do not
        // show.
        if (trackinfo != null) {
            // Values from a non-null result are copied as given, so a null field inside the result
            // stays null.
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, and the description always comes from the item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after every field is set.
        radio.showDeleteInfo();
        radio.showingTrackInfo = true;
        // Here setFavourite runs after the fields are set, whereas Radio240407ShowInfoRunnable
        // calls it before assigning them.
        radio.setFavourite();
        radio.showDialog(2);
    }

    final AudioItem item;

    final Radio240407 radio;
}
