/*
 * Fallback run on Radio83226 when an item's lookup gives nothing. It closes dialog 3 and the
 * progress indicator and resets the state. It then fills the trackInfo fields from the item alone,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio83226ShowInfoRunnable implements Runnable {
	private final Radio83226 radio;
	private final AudioItem item;
	Radio83226ShowInfoRunnable(Radio83226 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.dismissProgress();
		this.radio.resetTrackInfoState();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

}
