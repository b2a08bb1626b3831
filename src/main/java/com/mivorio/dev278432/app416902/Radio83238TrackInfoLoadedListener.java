/*
 * Receives track info and fills the activity's dialog fields from it. It removes dialog 3, resets
 * the fields, then sets title and description from the item. Artist, album and year come from the
 * info, or are blank when the info is null; the shoutcast field is always blank. Unlike
 * EmptyTrackInfoTask, it prepares dialog 2 only after the fields are set, then shows it.
 */
package com.mivorio.dev278432.app416902;

final class Radio83238TrackInfoLoadedListener implements TrackInfoListener
{
    Radio83238TrackInfoLoadedListener(final Radio83238 activity, final AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Clear out.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();

        // Show the track info dialog.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Radio83238 owner;

    final AudioItem item;
}
