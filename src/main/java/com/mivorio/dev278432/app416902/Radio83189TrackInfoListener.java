/*
 * Handles a finished track-info lookup for one item by filling the owner's shared trackInfo fields
 * and opening dialog 2. Title and description always come from the item, and shoutcast is always
 * blank. Dialog 3 is removed first, and prepareTrackInfoDialog runs only after every field and
 * showingTrackInfo are set.
 */
package com.mivorio.dev278432.app416902;

final class Radio83189TrackInfoListener implements TrackInfoListener {
	final Radio83189 owner;
	final AudioItem item;

	Radio83189TrackInfoListener(Radio83189 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		owner.trackInfoTitle = this.item.title;

		// A null trackInfo blanks artist, album and year, so no values are left over from an
		// earlier item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		// All fields are filled before showDialog(2), so the dialog shows this item's values.
		owner.showDialog(2);
	}
}
