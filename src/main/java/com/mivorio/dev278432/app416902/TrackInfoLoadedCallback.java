/*
 * Fills the radio screen's track-info fields from the chosen item and the loaded track data, then
 * replaces the loading dialog with the track-info dialog.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoLoadedCallback implements TrackInfoListener {

	final Radio83206 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio83206 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
		
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// dialog 3: loading, dialog 2: track info
		radio.removeDialog(3);
		radio.hideLoadingDialog();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoViews();
		radio.showDialog(2);
	}

}
