/*
 * Shows track info for currentItem with only its title and description: removes dialog 3, resets
 * and prepares radio's track-info views, blanks artist, album, year and shoutcast, refreshes the
 * views and shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio168895ShowTrackInfoRunnable implements Runnable
{
	final Radio168895 radio;
	final AudioItem currentItem;
	
	Radio168895ShowTrackInfoRunnable(Radio168895 radio, AudioItem currentItem)
	{
		this.radio = radio;
		this.currentItem = currentItem;
	}
	
	@Override public final void run()
	{
		radio.removeDialog(3);
		
		radio.resetTrackInfoViews();
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = currentItem.title;
		
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = currentItem.description;

		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
