/*
 * Shows the track-info dialog for an AudioItem with no looked-up details. It closes the metadata
 * dialog and stops loading, takes title and description from the item, blanks the other fields,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class ClearTrackInfoTask implements Runnable {
	
	final AudioItem item;

	final Radio83193 radio;
	
	ClearTrackInfoTask(final Radio83193 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 retrieves metadata, dialog 2 shows the track info
		radio.removeDialog(3);

		radio.stopTrackInfoLoading();
		
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist      = "";
		radio.trackInfoAlbum       = "";
		radio.trackInfoYear        = "";
		radio.trackInfoShoutcast   = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
		
		radio.trackInfoShowing = true;
		
		radio.showDialog(2);
	}
}
