/*
 * Binds one Radio83185 and one track. When run, it closes dialog 3, calls stopTrackInfoLoading and
 * prepareTrackInfoDialog, and overwrites the six trackInfo fields. It then updates the views and
 * sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev278432.app416902;

/**
 * Shows the track's own title and description, with every lookup field empty.
 */
final class Radio83185ShowInfoRunnable implements Runnable {
	final Radio83185 outer;
	final AudioItem track;

	Radio83185ShowInfoRunnable (
			Radio83185 radio,
			AudioItem audioItem) {
		outer = radio;
		track = audioItem;
	}

	@Override
	public final void run() {
		// The fields are filled in before the dialog is shown, so it reads the values for this
		// track.
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		// Here prepareTrackInfoDialog runs before any field is written.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
