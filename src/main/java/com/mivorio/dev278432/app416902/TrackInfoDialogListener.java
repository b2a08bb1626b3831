package com.mivorio.dev278432.app416902;

/**
 * Receives the retrieved track info for an audio item and shows it in the track info dialog.
 */
final class TrackInfoDialogListener implements TrackInfoListener {

	/** The owner. */
	final Radio83197 owner;

	/** The track item. */
	final AudioItem item;

	/**
	 * Instantiates a new track info dialog listener.
	 * 
	 * @param owner the owner
	 * @param item the track item
	 */
	TrackInfoDialogListener(Radio83197 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * @param info
	 * @see com.mivorio.dev278432.app416902.TrackInfoListener#onTrackInfo(com.mivorio.dev278432.app416902.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and retrieval ended before dialog 2 is shown.
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// All fields and the flag are set before prepareTrackInfoDialog and showDialog run.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
