package com.mivorio.dev278432.app416902;

/**
 * Shows the track info dialog for an audio item without any retrieved track info.
 */
final class ShowTrackDialogRunnable implements Runnable {

	/** The owning activity. */
	final Radio83197 owner;

	/** The audio item. */
	final AudioItem item;

	/**
	 * Instantiates a new show track dialog runnable.
	 * @param owner the owning activity
	 * @param item the audio item
	 */
	ShowTrackDialogRunnable(Radio83197 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLoading();
		// Here prepareTrackInfoDialog runs before the fields are filled, unlike in
		// TrackInfoDialogListener. Artist, album and year are always blank.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
