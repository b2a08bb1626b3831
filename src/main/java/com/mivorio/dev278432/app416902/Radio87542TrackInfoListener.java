/*
 * Applies a track info lookup result for one AudioItem to Radio87542 and opens dialog 2; a null
 * result leaves artist, album and year as empty strings.
 */
package com.mivorio.dev278432.app416902;

final class Radio87542TrackInfoListener implements TrackInfoListener {
	final Radio87542 outer;
	final AudioItem item;

	Radio87542TrackInfoListener(Radio87542 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.stopTrackInfoLoading();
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
		// Cleared on both paths; only artist, album and year come from the result.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The refresh comes after all fields are set, so the views show this item.
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
