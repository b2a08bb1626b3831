/*
 * Posted on Radio83228 when no lookup result is available for an item. It closes dialog 3, clears
 * the track-info strings, updates the button and fills the trackInfo fields from the item. It then
 * allocates the strings again and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev278432.app416902;

final class Radio83228ShowInfoRunnable implements Runnable {
	final Radio83228	outer;
	
	final AudioItem item;
	
	Radio83228ShowInfoRunnable(final Radio83228 radio, final AudioItem item) {
		super();
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same dialog as the track info listener, but without lookup data: artist, album and year
		// are always empty here.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoStrings();
		// Unlike the listener, the button is set before the fields are filled.
		this.outer.setTrackInfoVersesOriginalButton();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.allocateTrackInfoStrings();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
