/*
 * Runnable that opens track-info dialog 2 for one item without any lookup data. It replaces dialog
 * 3 and writes the item's title and description into the radio's shared trackInfo fields before
 * the views are refreshed.
 */
package com.mivorio.dev278432.app416902;

final class Radio83188ShowInfoRunnable implements Runnable {
	final Radio83188 radio;
	final AudioItem item;

	Radio83188ShowInfoRunnable(Radio83188 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.item = audioItem;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Shows the item's title and description only. Artist, album, year and shoutcast are
		// cleared so no earlier track's values are displayed.
		this.radio.removeDialog(3);
		this.radio.stopTrackInfoLoading();
		// Runs before any field is assigned, while Radio83188TrackInfoListener calls it only after
		// all fields and showingTrackInfo are set.
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
