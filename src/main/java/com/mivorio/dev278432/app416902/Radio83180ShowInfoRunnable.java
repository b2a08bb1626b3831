/*
 * Binds one Radio83180 and one AudioItem. When run, it closes dialog 3 and stops loading, then
 * overwrites the six trackInfo fields from the item alone. It updates the views, sets
 * trackInfoShowing and opens dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio83180ShowInfoRunnable implements Runnable {
	final /* synthetic */ Radio83180 radio;
	final /* synthetic */ AudioItem item;

	Radio83180ShowInfoRunnable(Radio83180 activity, AudioItem item) {
		super();
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		this.radio.stopTrackInfoLoading();

		// Called before any field is assigned in this path.
		this.radio.prepareTrackInfoDialog();

		this.radio.trackInfoTitle = item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;

		// Runs after all six fields are written, so it works on this item's values.
		this.radio.updateTrackInfoViews();

		this.radio.trackInfoShowing = true;
		this.radio.showDialog(2);
	}
}
