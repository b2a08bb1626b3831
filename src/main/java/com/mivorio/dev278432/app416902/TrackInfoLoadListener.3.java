/*
 * Fills the track info fields when a lookup finishes and then shows dialog 2 after removing dialog
 * 3. Title and description come from the item, and artist, album and year come from trackInfo, or
 * are empty strings when it is null. Unlike ShowTrackInfoRunnable, it calls prepareInfoDialog
 * after setting the fields.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Radio83232 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio83232 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissTrackInfoViews();
		radio.infoTitle = item.title;
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareInfoDialog();
		radio.showDialog(2);
	}
}
