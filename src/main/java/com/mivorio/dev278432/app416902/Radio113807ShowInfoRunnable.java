/*
 * Opens the track-info dialog for one AudioItem without fetched tags. Dialog 3 is closed and
 * loading stopped, title and description come from the item, the other fields are blanked, and
 * dialog 2 is shown.
 */
package com.mivorio.dev278432.app416902;

final class Radio113807ShowInfoRunnable implements Runnable
{
	final Radio113807 radio;
	final AudioItem audioItem;

	Radio113807ShowInfoRunnable(Radio113807 radio, AudioItem item)
	{
		this.radio = radio;
		audioItem = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.stopTrackInfoLoading();
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = audioItem.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = audioItem.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
