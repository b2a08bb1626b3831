/*
 * Fallback that opens the track info dialog with only the item's title and description, blanking
 * the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev278432.app416902;

final class Radio83206EmptyTrackInfoRunnable implements Runnable {

	final Radio83206 radio;
	final AudioItem item;
	
	Radio83206EmptyTrackInfoRunnable(Radio83206 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
		
	}
	
	@Override
	public final void run() {
		// dialog 3: loading, dialog 2: track info
		radio.removeDialog(3);
		radio.hideLoadingDialog();
		radio.resetTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Views are refreshed only after every field is set, and showingTrackInfo is set before
		// dialog 2 opens.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
	}

}
