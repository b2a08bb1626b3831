/*
 * Opens dialog 2 on Radio87542 showing only one AudioItem's title and description, after removing
 * dialog 3, stopping track info loading and preparing the dialog.
 */
package com.mivorio.dev278432.app416902;

final class Radio87542ShowInfoRunnable implements Runnable {
	final Radio87542 outer;
	final AudioItem item;

	Radio87542ShowInfoRunnable(Radio87542 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopTrackInfoLoading();
		this.outer.prepareTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// Runs after every field is assigned, so the views show this item's values.
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
