/*
 * Opens dialog 2 on Radio87541 for one AudioItem without any looked-up track info, after removing
 * dialog 3 and calling getAd and updateStatusStripe.
 */
package com.mivorio.dev278432.app416902;

final class Radio87541ShowInfoRunnable
    implements Runnable
{
    Radio87541ShowInfoRunnable(Radio87541 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    /**
     * Shows only the item's own title and description, with the artist, album, year and shoutcast
     * fields empty.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.getAd();
        owner.updateStatusStripe();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called once all six fields are assigned, so the text shows this item rather than a
        // previous one.
        owner.setTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
	
	final Radio87541 owner;
	final AudioItem item;
}
