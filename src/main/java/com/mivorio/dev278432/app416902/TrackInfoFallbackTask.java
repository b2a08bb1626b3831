/*
 * Runnable that swaps one dialog for another holding fallback track info: the item's title and
 * description, with artist, album, year and shoutcast fields blanked, applied to the views before
 * showing.
 */
package com.mivorio.dev278432.app416902;

/**
 * Displays fallback info if there is no track info available.
 */
final class TrackInfoFallbackTask implements Runnable 
{
	TrackInfoFallbackTask(Radio83199 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override public final void run()
	{
		radio.removeDialog(3);
		radio.stopTrackInfoLoading();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Runs after all six fields are set, so the views show the fallback values rather than
		// leftovers from an earlier track.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio83199 radio;
	final AudioItem item;
}
