/*
 * Shows the info dialog for an item with only its title and description: it first removes dialog
 * 3, then clears artist, album, year and shoutcast, refreshes the views, marks track info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio83232 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio83232 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissTrackInfoViews();
		radio.prepareInfoDialog();
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
