/*
 * Handles a finished track-info lookup for one item in Radio83224. It resets the track-info state,
 * fills outer's trackInfo fields from the item and the lookup, refreshes the views, then prepares
 * and shows dialog 2. Unlike Radio83224ShowInfoRunnable, prepareTrackInfoDialog runs after the
 * fields are filled rather than before.
 */
package com.mivorio.dev278432.app416902;

final class Radio83224TrackInfoListener implements TrackInfoListener {
    
    final Radio83224 outer;
    final AudioItem item;
    
    Radio83224TrackInfoListener(Radio83224 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from the previous item
        // are not shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared; only the item supplies title and description.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        // Set before prepareTrackInfoDialog and showDialog(2), so both run with the flag already
        // true.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }      

}
