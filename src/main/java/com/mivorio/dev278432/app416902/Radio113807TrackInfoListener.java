/*
 * Turns a TrackInfo result for one AudioItem into the track-info dialog. Dialog 3 is closed, the
 * title and description come from the item, artist, album and year come from the result, and
 * dialog 2 is then shown.
 */
package com.mivorio.dev278432.app416902;

final class Radio113807TrackInfoListener implements TrackInfoListener
{
	final Radio113807 radio;
	final AudioItem audioItem;

	Radio113807TrackInfoListener(Radio113807 radio, AudioItem item)
	{
		this.radio = radio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.stopTrackInfoLoading();
		this.radio.trackInfoTitle = audioItem.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = audioItem.description;
		this.radio.updateTrackInfoViews();
		// showingTrackInfo is set before showDialog(2).
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
