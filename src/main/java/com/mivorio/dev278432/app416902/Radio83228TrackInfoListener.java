/*
 * Completion callback for a track-info lookup of one Radio83228 item. The item supplies the title
 * and description, and the lookup supplies artist, album and year. The shoutcast field is blanked
 * before the strings are allocated and dialog 2 is shown.
 */
package com.mivorio.dev278432.app416902;

final class Radio83228TrackInfoListener implements TrackInfoListener {
	final Radio83228	outer;
	
	final AudioItem item;
	
	Radio83228TrackInfoListener(final Radio83228 radio, final AudioItem item) {
		super();
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Fields are set between clearTrackInfoStrings and allocateTrackInfoStrings. A null
		// trackInfo leaves artist, album and year empty, so only the title and description come
		// from the item.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoStrings();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Cleared on both branches, so this path never puts shoutcast text into the dialog.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.allocateTrackInfoStrings();
		// Set before the button update and showDialog(2), which run last.
		this.outer.showingTrackInfo = true;
		this.outer.setTrackInfoVersesOriginalButton();
		this.outer.showDialog(2);
	}
}
