/*
 * Runnable that shows dialog 2 for one item with no lookup result. It closes dialog 3 and stops
 * the loading state, then calls prepareTrackInfoDialog before filling the owner's shared trackInfo
 * fields. It refreshes the views and sets showingTrackInfo just before showDialog(2).
 */
package com.mivorio.dev278432.app416902;

final class Radio83189ShowInfoRunnable implements Runnable {
	final Radio83189 owner;
	final AudioItem item;

	Radio83189ShowInfoRunnable(Radio83189 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		owner.prepareTrackInfoDialog();
		// Same fields as Radio83189TrackInfoListener with no track info: only the title and
		// description come from the item.
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
