/*
 * Fills the radio screen's track-info fields when a track-info result arrives, then shows dialog
 * 2, after removing dialog 3 and dismissing the track-info task.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoCallback implements TrackInfoListener {
	final Radio83225 radio;
	final AudioItem audioItem;
	
	TrackInfoCallback(Radio83225 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissTrackInfoTask();
		
		radio.trackInfoTitle = audioItem.title;
		// A null result sets artist, album and year to empty strings, so earlier values do not
		// remain.
		if (trackInfo  != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		// The fields are filled before the view is updated, so it shows this item.
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
