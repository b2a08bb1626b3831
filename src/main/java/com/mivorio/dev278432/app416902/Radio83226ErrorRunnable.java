/*
 * Failure step for Radio83226's track-info lookup: it removes dialog 3, then shows a long toast
 * from a string resource.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83226ErrorRunnable implements Runnable {
	private final Radio83226 radio;
	Radio83226ErrorRunnable(Radio83226 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
