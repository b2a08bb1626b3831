/*
 * Handles TrackInfo fetched for one AudioItem. It removes dialog 3 and the progress display, takes
 * the title and description from the item, and takes artist, album and year from the info, or
 * blanks them when info is null. Then it shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoLoadListener implements TrackInfoListener {

		private final Radio83202 outer;

		private final AudioItem item;

		TrackInfoLoadListener(Radio83202 pOuter, AudioItem pItem) {
			outer = pOuter;
			item = pItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			outer.removeDialog(3);
			outer.cancelShowProgress();
			outer.trackInfoTitle = item.title;
			if (info != null) {
				outer.trackInfoArtist = info.artist;
				outer.trackInfoAlbum = info.album;
				outer.trackInfoYear = info.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.setTrackInfoText();
			outer.showingTrackInfo = true;
			outer.cancelShowTrackInfo();
			outer.showDialog(2);
		}
		
	}
