/*
 * Binds one Radio83187 and one AudioItem. When run, it closes dialog 3, stops loading, calls
 * prepareTrackInfoDialog and writes the six shared trackInfo fields. It then updates the views and
 * sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev278432.app416902;

/**
 * Shows the track info dialog from the item's own title and description, with no lookup data.
 */
final class Radio83187ShowInfoRunnable
    implements Runnable
{

    Radio83187ShowInfoRunnable(Radio83187 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        // In this path prepareTrackInfoDialog is called before any field is assigned.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Every lookup field is blanked so nothing from an earlier item is shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every field holds this item's values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio83187 owner;
    final AudioItem item;
}
