/*
 * Shows a track-info lookup result for one AudioItem on Radio83193. It closes the metadata dialog
 * and stops loading, takes title and description from the item and artist, album and year from the
 * result, then refreshes the views, prepares and shows the info dialog.
 */
package com.mivorio.dev278432.app416902;

final class Radio83193TrackInfoResultListener implements TrackInfoListener {
	
	final private AudioItem item;
	final private Radio83193 radio;
	
	Radio83193TrackInfoResultListener(final Radio83193 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 retrieves metadata, dialog 2 shows the track info
		radio.removeDialog(3);
		
		radio.stopTrackInfoLoading();
		
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping the values an earlier
		// lookup stored.
		if (trackInfo != null) {
			radio.trackInfoArtist      = trackInfo.artist;
			radio.trackInfoAlbum       = trackInfo.album;
			radio.trackInfoYear        = trackInfo.year;
		} else {
			radio.trackInfoArtist      = "";
			radio.trackInfoAlbum       = "";
			radio.trackInfoYear        = "";
		}
		radio.trackInfoShoutcast   = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
		
		radio.trackInfoShowing = true;
		
		radio.prepareTrackInfoDialog();
		
		radio.showDialog(2);
	}
}
