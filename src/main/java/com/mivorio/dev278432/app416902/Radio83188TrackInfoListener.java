/*
 * Takes the result of a track-info lookup for one item and shows it in dialog 2 on the radio. It
 * removes dialog 3 and stops the loading state, then copies the lookup fields or blanks into the
 * radio's shared trackInfo fields. After that it refreshes the views and sets showingTrackInfo,
 * and only then calls prepareTrackInfoDialog and showDialog(2).
 */
package com.mivorio.dev278432.app416902;

final class Radio83188TrackInfoListener implements TrackInfoListener {
	final Radio83188 radio;
	final AudioItem item;

	Radio83188TrackInfoListener(Radio83188 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Title and description always come from the item. A null trackInfo blanks artist, album and
	 * year, so values from an earlier track never remain.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.stopTrackInfoLoading();
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		// Comes after every field and the flag are set, so it works on this item's values.
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
