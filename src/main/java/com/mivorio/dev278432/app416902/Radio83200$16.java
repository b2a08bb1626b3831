/*
 * Fills the host's track-info fields once TrackInfo arrives for an item, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from trackInfo or are blank when it is null, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev278432.app416902;

/**
* Listener for loaded track info
*/
final class TrackInfoReadyListener implements TrackInfoListener {
	final Radio83200 radio;
	final AudioItem item;

	TrackInfoReadyListener(Radio83200 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	* Downloaded track info ready to show
	*
	* @param trackInfo The track info
	*/
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Called after the fields and views are set, whereas ShowTrackInfoRunnable calls it before
		// filling them.
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
}
