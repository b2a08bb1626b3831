/*
 * Handles a failed track info lookup for a Radio83200; run changes only dialogs and toasts,
 * leaving every track info field untouched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead.
 */
final class Radio83200TrackInfoErrorRunnable implements Runnable {
	final Radio83200 radio;

	Radio83200TrackInfoErrorRunnable(Radio83200 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
