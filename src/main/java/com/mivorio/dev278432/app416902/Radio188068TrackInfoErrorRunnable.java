/*
 * Removes dialog 3 from the given Radio188068 and shows the unable_to_get_track_info string as a
 * long Toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio188068TrackInfoErrorRunnable implements Runnable {
	
	final Radio188068 radio;

	Radio188068TrackInfoErrorRunnable(Radio188068 radio) {
		this.radio = radio;			
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
