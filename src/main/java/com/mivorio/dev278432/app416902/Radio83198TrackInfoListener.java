/*
 * Shows the result of a track-info lookup for one item in dialog 2. It removes dialog 3 and stops
 * loading, then fills title and description from the item and artist, album and year from
 * trackInfo or blanks. It refreshes the views and sets showingTrackInfo, then calls
 * prepareTrackInfoDialog and showDialog(2) last.
 */
package com.mivorio.dev278432.app416902;

final class Radio83198TrackInfoListener
implements TrackInfoListener
{
    final Radio83198 owner;
    final AudioItem item;

    Radio83198TrackInfoListener(Radio83198 radio, AudioItem audioItem)
    {
    	owner = radio;
    	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Removes dialog 3 before filling the fields that dialog 2 shows.
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoLoading();
        this.owner.trackInfoTitle = this.item.title;
        // With no track info, the artist, album and year fields are set to empty strings rather
        // than left with values from an earlier track.
        if(trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Cleared on both branches, so it never keeps a value from an earlier track.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // Set before showDialog(2) so the dialog sees the new state.
        this.owner.showingTrackInfo = true;
        // Runs only after every field and the flag hold this item's values.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
