/*
 * Holds a Radio83180 and acts only when run. It removes dialog 3 and shows
 * unable_to_get_track_info as a long Toast with the radio as Context, which needs a Looper thread.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83180ErrorRunnable implements Runnable {
	final /* synthetic */ Radio83180 radio;

	Radio83180ErrorRunnable(Radio83180 activity) {
		super();
		this.radio = activity;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG).show();
	}
}
