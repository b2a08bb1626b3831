/*
 * Fallback that opens the info dialog for an item with no lookup data. It closes progress dialog
 * 3, saves the current settings, then fills the owner's trackInfo fields from the item alone. The
 * last step is dialog 2, shown with the description scrolled to the top.
 */
package com.mivorio.dev278432.app416902;

final class Radio83222ShowInfoRunnable implements Runnable {

	final Radio83222 owner;
	final AudioItem item;
	
	Radio83222ShowInfoRunnable(Radio83222 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The backup is taken before the fields are overwritten. Artist, album and year are always
		// cleared here.
		owner.backUpTrackInfoSettings();
		owner.stopRotatingTrackInfo(); 
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = ""; 
		owner.trackInfoAlbum = ""; 
		owner.trackInfoYear = ""; 
		owner.trackInfoShoutcast = ""; 
		owner.trackInfoDescription = item.description;
		owner.scrollDescriptionToTop();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}

}
