/*
 * A Runnable that sets the radio's track-info title and description from the audio item and blanks
 * the other fields. It then removes dialog 3 and shows dialog 2, without using any downloaded
 * metadata.
 */
package com.mivorio.dev278432.app416902;

final class ShowTrackInfoRunnable implements Runnable {
	final private Radio83237 radio;
	final private AudioItem ai;

	ShowTrackInfoRunnable(Radio83237 radio, AudioItem ai) {
		this.radio = radio;
		this.ai = ai;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio83237.resetTrackInfo(radio);
		Radio83237.updateTrackInfoDialog(radio);
		radio.trackInfoTitle = ai.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = ai.description;
		Radio83237.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
