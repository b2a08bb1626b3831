/*
 * Applies a TrackInfo lookup result for one track to Radio83185. Loading is stopped, and the
 * shared fields are set from the result and the captured track. Then updateTrackInfoViews runs,
 * showingTrackInfo is set and prepareTrackInfoDialog is called before showDialog(2).
 */
package com.mivorio.dev278432.app416902;

final class Radio83185TrackInfoListener implements TrackInfoListener {
	final Radio83185 outer;
	final AudioItem track;

	Radio83185TrackInfoListener (
			Radio83185 radio,
			AudioItem audioItem) {
		this.outer = radio;
		this.track = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// With no lookup result, artist, album and year are blanked so values from an earlier
		// track are not shown.
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		outer.trackInfoTitle = track.title;
		if (info != null) {
			// A non-null result's fields are copied as given, so nulls inside it are kept.
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Empty on both branches.
		outer.trackInfoShoutcast = "";
		// All fields are set before the dialog is shown.
		outer.trackInfoDescription = track.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Called after the views are updated in this path.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
