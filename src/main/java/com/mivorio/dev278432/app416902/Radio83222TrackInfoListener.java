/*
 * Handles a finished track-info lookup for one AudioItem in Radio83222 and shows the result in
 * dialog 2. The item supplies the title and description, and the lookup supplies artist, album and
 * year. The shoutcast field is always blanked on this path. The dialog is shown only after the
 * settings backup, the field writes, the scroll reset and the stop of the rotating info.
 */
package com.mivorio.dev278432.app416902;

final class Radio83222TrackInfoListener implements TrackInfoListener {
	
	final Radio83222 owner;
	final AudioItem item;
	
	Radio83222TrackInfoListener(Radio83222 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
			TrackInfo trackInfo) {
		owner.removeDialog(3);
		// The backup is taken before the trackInfo fields below are overwritten.
		owner.backUpTrackInfoSettings();
		owner.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year, so nothing from an earlier track
		// remains.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = ""; 
		owner.trackInfoDescription = item.description;
		owner.scrollDescriptionToTop();
		owner.showingTrackInfo = true;
		owner.stopRotatingTrackInfo(); 
		owner.showDialog(2);
		
	}

}
