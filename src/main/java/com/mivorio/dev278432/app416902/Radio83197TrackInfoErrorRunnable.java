package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * The Class Radio83197TrackInfoErrorRunnable.
 */
final class Radio83197TrackInfoErrorRunnable implements Runnable {

	/** The owning activity. */
	final Radio83197 owner;

	/**
	 * Instantiates a new track info error runnable.
	 * @param owner the owning activity
	 */
	Radio83197TrackInfoErrorRunnable(Radio83197 owner) {
		this.owner = owner;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Removes dialog 3 and reports the failure with a long toast. No track info fields are
		// changed.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
