/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, blanking artist,
 * album, year and shoutcast, then cancels pending progress and track-info displays, removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio83202ShowTrackInfoTask implements Runnable {

		private final Radio83202 outer;

		private final AudioItem item;

		Radio83202ShowTrackInfoTask(Radio83202 pOuter, AudioItem pItem) {
			outer = pOuter;
			item = pItem;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.cancelShowProgress();
			outer.cancelShowTrackInfo();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.setTrackInfoText();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
		
	}
