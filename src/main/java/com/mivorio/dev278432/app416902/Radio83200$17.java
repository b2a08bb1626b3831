/*
 * Shows dialog 2 for an item without downloaded track info: it removes dialog 3, resets and
 * prepares the track info, fills in only the item's title and description, and blanks every other
 * field.
 */
package com.mivorio.dev278432.app416902;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio83200 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio83200 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfo();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
