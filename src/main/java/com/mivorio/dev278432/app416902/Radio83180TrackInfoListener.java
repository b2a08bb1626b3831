/*
 * Applies a TrackInfo lookup result for one AudioItem to Radio83180. Loading is stopped, and the
 * shared trackInfo fields are set from the result and the captured item before the views are
 * updated. trackInfoShowing and prepareTrackInfoDialog then run before dialog 2 is shown.
 */
package com.mivorio.dev278432.app416902;

final class Radio83180TrackInfoListener implements com.mivorio.dev278432.app416902.TrackInfoListener {
	final /* synthetic */ Radio83180 radio;
	final /* synthetic */ AudioItem item;

	Radio83180TrackInfoListener(Radio83180 activity, AudioItem item) {
		super();
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and loading is stopped before any field is set.
		this.radio.removeDialog(3);

		this.radio.stopTrackInfoLoading();

		this.radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// Fields of a non-null result are copied unchanged, so a null inside it stays null.
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Empty on both branches.
		this.radio.trackInfoShoutcast = "";

		this.radio.trackInfoDescription = item.description;

		this.radio.updateTrackInfoViews();

		this.radio.trackInfoShowing = true;
		// Here prepareTrackInfoDialog follows the field writes and the view update.
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
