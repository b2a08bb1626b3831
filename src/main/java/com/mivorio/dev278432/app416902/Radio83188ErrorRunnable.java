/*
 * Holds a Radio83188 and acts only when run. It closes dialog 3 and shows unable_to_get_track_info
 * in a long Toast, using the radio as the Context, so it must run on a thread with a Looper.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83188ErrorRunnable implements Runnable {
	/**
	 * Set once in the constructor and used both for removeDialog and as the Toast's Context.
	 */
	final Radio83188 radio;

	Radio83188ErrorRunnable(Radio83188 radio) {
		super();
		this.radio = radio;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Removes dialog 3 and reports the failure with a long toast. No track info fields are
		// changed.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
