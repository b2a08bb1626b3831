/*
 * Handles a failed track info lookup for Radio83232: dialog 3 is removed and a long error toast is
 * shown, with no info dialog.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83232TrackInfoFailedRunnable implements Runnable {
	final Radio83232 radio;

	Radio83232TrackInfoFailedRunnable(Radio83232 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
