/*
 * Callback that copies a looked-up track's info into the Radio83199 screen's track-info fields and
 * then opens its dialog 2. The title and description always come from the audio item; the artist,
 * album and year come from the lookup result when there is one.
 */
package com.mivorio.dev278432.app416902;

/**
 * Shows the Track Info dialog once the track info for an audio item has been looked up.
 */
final class LocalTrackInfoListener implements TrackInfoListener
{
	LocalTrackInfoListener(Radio83199 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Populates the Track Info dialog with the new info.
	 */
	@Override public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.stopTrackInfoLoading();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{ 
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			// A null trackInfo leaves empty strings rather than nulls in the fields. The Shoutcast
			// field below is cleared in both cases.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Every field is set before the views are refreshed and the dialog is prepared and shown,
		// so both read the new values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
	
	final Radio83199 radio;
	final AudioItem item;
}
