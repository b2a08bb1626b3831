/*
 * Handles a finished lookup for one item by writing outer's shared trackInfo fields and opening
 * dialog 2. Loading is hidden after dialog 3 is removed. The views are refreshed with
 * refreshTrackInfoView, and showingTrackInfo is set before saveTrackInfoState, so the ordering
 * differs from the runnable.
 */
package com.mivorio.dev278432.app416902;

final class Radio83203TrackInfoListener implements TrackInfoListener {
	
	final Radio83203	outer;
	
	final AudioItem		item;
	
	Radio83203TrackInfoListener (Radio83203 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		// Dialog 3 is removed before the info dialog is shown.
		outer.removeDialog (3);
		outer.hideTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year. Title and description always come from
		// the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Blank on every call, with or without trackInfo.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		// State is saved after all fields are set and before dialog 2 is shown.
		outer.saveTrackInfoState();
		outer.showDialog (2);
	}
}
