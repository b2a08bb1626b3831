/*
 * Completion callback for Radio83226's track-info lookup of one item. It fills radio's trackInfo
 * fields from the item and from info, refreshes the views, marks the dialog as showing and shows
 * dialog 2. Unlike Radio83226ShowInfoRunnable, resetTrackInfoState runs after the fields are
 * filled rather than before.
 */
package com.mivorio.dev278432.app416902;

final class Radio83226TrackInfoListener implements TrackInfoListener {
	private final Radio83226 radio;
	private final AudioItem item;
	Radio83226TrackInfoListener(Radio83226 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 and the progress indicator are closed before dialog 2 is shown.
		this.radio.removeDialog(3);
		this.radio.dismissProgress();
		this.radio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Always cleared here, whether or not info arrived.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.resetTrackInfoState();
		this.radio.showDialog(2);						
	}

}
