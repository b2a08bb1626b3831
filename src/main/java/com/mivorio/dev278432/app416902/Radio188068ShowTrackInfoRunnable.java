/*
 * Fills a Radio188068's track-info fields from an AudioItem alone, giving only title and
 * description values and blanking the other fields, and then shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio188068ShowTrackInfoRunnable implements Runnable {

	final Radio188068 radio;
	final AudioItem item;

	Radio188068ShowTrackInfoRunnable(Radio188068 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;		
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.prepareTrackInfo();
		// Here the dialog is refreshed before the fields are set, whereas TrackInfoLoadedListener
		// sets the fields first and refreshes afterwards.
		radio.refreshTrackInfoDialog();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
