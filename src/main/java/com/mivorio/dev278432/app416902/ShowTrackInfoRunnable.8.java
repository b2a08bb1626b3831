/*
 * Shows track info built only from the audio item. It dismisses dialog 3, saves and restores the
 * list position, sets the title and description, clears artist, album, year and shoutcast,
 * refreshes now-playing, then opens dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1621964050_e4bc468791 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Shoutcastradio_1621964050_e4bc468791 context, final AudioItem audioItem) {
		outer = context;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.saveListState();

		outer.restoreListScroll();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateNowPlaying();
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
