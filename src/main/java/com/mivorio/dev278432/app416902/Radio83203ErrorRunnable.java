/*
 * Failure path that closes dialog 3 and shows a long toast, with outer as the toast's Context.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83203ErrorRunnable implements Runnable {
	
	final Radio83203	outer;
	
	Radio83203ErrorRunnable (Radio83203 radio) {
		outer = radio;
	}
	
	@Override
	public final void run () {
		outer.removeDialog (3);
		Toast.makeText (outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
}
