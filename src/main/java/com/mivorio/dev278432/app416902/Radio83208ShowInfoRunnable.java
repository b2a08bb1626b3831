/*
 * Runnable that shows dialog 2 for one item without a lookup result. It removes dialog 3 and stops
 * loading, then writes the owner's m-prefixed trackInfo fields. It refreshes the views and sets
 * mTrackInfoShowing before showing the dialog.
 */
package com.mivorio.dev278432.app416902;

final class Radio83208ShowInfoRunnable
    implements Runnable
{

	final Radio83208 owner;
	final AudioItem item;
    
    Radio83208ShowInfoRunnable(Radio83208 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    /**
     * Fallback path that fills the same fields as the track-info listener but leaves artist, album
     * and year empty. prepareTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        owner.prepareTrackInfoDialog();
        owner.mTrackInfoTitle = item.title;
        owner.mTrackInfoArtist="";
        owner.mTrackInfoAlbum="";
        owner.mTrackInfoYear = "";
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set after updateTrackInfoViews and just before showDialog(2).
        owner.mTrackInfoShowing=true;
        owner.showDialog(2);
    }
}
