/*
 * Takes fetched track info for one AudioItem, copies it into the Radio188068 track-info fields
 * together with the item's title and description, and then shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoLoadedListener implements TrackInfoListener {
	
	final Radio188068 radio;
	final AudioItem item;

	TrackInfoLoadedListener(Radio188068 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;			
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.prepareTrackInfo();
		radio.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year instead of failing, so the dialog still opens
		// with the item's title and description.
		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		// The refresh comes after every field is set, so the dialog reflects the values written
		// just above.
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
	}
}
