/*
 * Handles a failed track info lookup for Radio83237 by removing dialog 3 and showing
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83237TrackInfoErrorRunnable implements Runnable {
	final private Radio83237 radio;

	Radio83237TrackInfoErrorRunnable(Radio83237 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
