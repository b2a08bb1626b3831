/*
 * Handles a failed track info lookup for Radio83206 by closing dialog 3 and showing a long error
 * toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83206TrackInfoErrorRunnable implements Runnable {

	final Radio83206 radio;
	
	Radio83206TrackInfoErrorRunnable(Radio83206 radio) {
		this.radio = radio;
		
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
