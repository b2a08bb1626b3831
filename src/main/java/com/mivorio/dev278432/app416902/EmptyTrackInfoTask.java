/*
 * Builds the track-info dialog for a playlist item when no track details are available. It removes
 * dialog 3 and resets and prepares the track-info state before assigning fields, so the assigned
 * values come last. Only title and description are taken from the item; the other fields are
 * blanked before dialog 2 is shown.
 */
package com.mivorio.dev278432.app416902;

final class EmptyTrackInfoTask implements Runnable
{
    EmptyTrackInfoTask(final Radio83238 activity, final AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();

        // Set all dynamic info to the values derived from the playlist.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();

        // Show the track info dialog.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio83238 owner;

    final AudioItem item;
}
