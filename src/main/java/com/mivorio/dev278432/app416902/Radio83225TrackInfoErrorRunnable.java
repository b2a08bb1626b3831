/*
 * Runnable for Radio83225. radio supplies both the dialog to remove, id 3, and the Context for the
 * long toast built from a string resource.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio83225TrackInfoErrorRunnable implements Runnable {
	final Radio83225 radio;
	
	Radio83225TrackInfoErrorRunnable(Radio83225 radio) {
		super();
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
