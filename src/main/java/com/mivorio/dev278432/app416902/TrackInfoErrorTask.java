/*
 * Runnable that closes the metadata dialog on Radio83193 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Radio83193 radio;
	
	TrackInfoErrorTask(final Radio83193 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 retrieves metadata
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
