/*
 * Receives fetched track info for one AudioItem, fills the Radio83205 track-info fields from it,
 * and then shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio83205TrackInfoLoadedListener
			implements TrackInfoListener
		{

		    final Radio83205 radio;
			final AudioItem item;
			
			Radio83205TrackInfoLoadedListener(Radio83205 radio2, AudioItem item2) {
				radio = radio2;
				item = item2;
			}
			@Override
			public final void onTrackInfo(final TrackInfo trackInfo) {
				radio.removeDialog(3);
				radio.hideTrackInfoProgress();
				radio.trackInfoTitle = item.title;
				// A null TrackInfo still leads to the dialog, with artist, album and year blank;
				// the title and description always come from the item.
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
				radio.refreshTrackInfoText();
				radio.showingTrackInfo = true;
				radio.updateTrackInfoDialogState();
				radio.showDialog(2);
			}
		}
