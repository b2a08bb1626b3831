/*
 * Shows the track-info dialog for one AudioItem without fetched details: it closes dialog 3, hides
 * the progress indicator, and fills the Radio83205 fields from the item's title and description,
 * leaving the rest blank.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoFallbackRunnable implements Runnable {

	    final Radio83205 radio;
		final AudioItem item;
		
		TrackInfoFallbackRunnable(Radio83205 radio2, AudioItem item2) {
			radio = radio2;
			item = item2;
		}
		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.hideTrackInfoProgress();
			radio.updateTrackInfoDialogState();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.refreshTrackInfoText();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
