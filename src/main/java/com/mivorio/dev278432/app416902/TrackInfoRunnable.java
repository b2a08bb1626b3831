/*
 * Shows the track-info dialog for an item with only its title and description, clearing the other
 * fields, after removing dialog 3 and dismissing the track-info task.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoRunnable implements Runnable {
	final Radio83225 radio;
	final AudioItem audioItem;
	
	TrackInfoRunnable(Radio83225 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissTrackInfoTask();
		// Here the dialog is prepared before the fields are filled.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
