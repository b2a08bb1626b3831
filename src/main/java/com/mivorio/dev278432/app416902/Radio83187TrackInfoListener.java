/*
 * Applies a TrackInfo result for one AudioItem to Radio83187. The result supplies artist, album
 * and year, and the captured item supplies title and description. The views are then updated,
 * showingTrackInfo is set and prepareTrackInfoDialog runs before dialog 2 opens.
 */
package com.mivorio.dev278432.app416902;

/**
 * Shows the track info dialog once a lookup for the item returns.
 */
final class Radio83187TrackInfoListener implements TrackInfoListener
{
    final Radio83187 owner;
    final AudioItem item;

    Radio83187TrackInfoListener(Radio83187 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        // Loading is stopped before any field changes.
        owner.stopTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, leaving only title and description.
        if(trackinfo != null)
        {
            // A non-null result's fields are copied as given, nulls included.
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here prepareTrackInfoDialog follows the field writes and the view update, unlike in
        // Radio83187ShowInfoRunnable.
        owner.prepareTrackInfoDialog();
        // Dialog 3 is removed first and dialog 2 is shown last, after all the fields are set.
        owner.showDialog(2);
    }
}
