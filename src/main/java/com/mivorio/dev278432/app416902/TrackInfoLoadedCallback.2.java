/*
 * Fills the outer activity's track-info fields when a lookup finishes and opens dialog 2. Artist,
 * album and year come from the returned info, or become empty strings when it is null; title and
 * description always come from the audio item.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Shoutcastradio_1621964050_e4bc468791 outer;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Shoutcastradio_1621964050_e4bc468791 context, final AudioItem audioItem) {
		outer = context;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);

		outer.saveListState();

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

		outer.updateNowPlaying();
		outer.showingTrackInfo = true;

		// Unlike ShowTrackInfoRunnable, this restores the list scroll after now-playing is updated
		// rather than before.
		outer.restoreListScroll();

		outer.showDialog(2);
	}
}
