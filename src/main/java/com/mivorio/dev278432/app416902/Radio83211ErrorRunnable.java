/*
 * When run, it acts only on the Radio83211 it was built with, which serves both as the owner of
 * dialog 3 and as the Context for the toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports by toast that track info could not be fetched.
 */
final class Radio83211ErrorRunnable implements Runnable {


	final Radio83211 radio;

	
	Radio83211ErrorRunnable(Radio83211 radio) {
		super();


		this.radio = radio;
	}


	@Override
	public final void run() {

		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}


}
