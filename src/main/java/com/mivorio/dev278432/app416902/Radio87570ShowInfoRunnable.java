/*
 * Opens dialog 2 on Radio87570 with only the item's title and description, after removing dialog
 * 3, stopping track info loading and preparing the dialog.
 */
package com.mivorio.dev278432.app416902;

final class Radio87570ShowInfoRunnable
	implements Runnable
{
	final Radio87570 radio;
	final AudioItem item;

	Radio87570ShowInfoRunnable(Radio87570 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run()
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
		// Runs only after all six fields are assigned.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
