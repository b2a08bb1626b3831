/*
 * Runnable that opens dialog 2 for an item without any lookup result. It writes the item's title
 * and description, blanks artist, album, year and shoutcast, and updates the views. It then sets
 * showingTrackInfo and shows the dialog.
 */
package com.mivorio.dev278432.app416902;

final class Radio83190ShowInfoRunnable
		implements Runnable {
	Radio83190ShowInfoRunnable(Radio83190 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same display as a found track but with no lookup data. Here the state is reset before
		// the fields are filled.
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Radio83190 owner;
	private final AudioItem item;
}
