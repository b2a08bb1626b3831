/*
 * Receives a track-info lookup result for one item and shows it in dialog 2. Dialog 3 is removed
 * and loading stopped first. The title and description always come from the item, while artist,
 * album and year come from the result when there is one. The views are then refreshed before the
 * flag, prepareTrackInfoDialog and showDialog(2) follow in that order.
 */
package com.mivorio.dev278432.app416902;

final class Radio83190TrackInfoListener
		implements TrackInfoListener {
	Radio83190TrackInfoListener(Radio83190 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so that the fields from an earlier track are
		// not shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared on every call, whether or not a result arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Called after showingTrackInfo is set and before the dialog opens.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	private final Radio83190 owner;
	private final AudioItem item;
}
