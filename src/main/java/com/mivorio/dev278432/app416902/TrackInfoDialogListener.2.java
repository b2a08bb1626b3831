/*
 * Fills the radio's track-info fields when track info arrives. Title and description always come
 * from the audio item. Artist, album and year come from the TrackInfo, or become empty strings
 * when it is null. After refreshing, it updates the track-info dialog and shows dialog 2 in place
 * of dialog 3.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoDialogListener implements TrackInfoListener {
	final private Radio83237 radio;
	final private AudioItem ai;

	TrackInfoDialogListener(Radio83237 radio, AudioItem ai) {
		this.radio = radio;
		this.ai = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio83237.resetTrackInfo(radio);

		radio.trackInfoTitle = ai.title;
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
		radio.trackInfoDescription = ai.description;

		Radio83237.refreshTrackInfo(radio);

		radio.showingTrackInfo = true;
		Radio83237.updateTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
