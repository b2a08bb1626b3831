/*
 * Holds the Radio188094 passed to its constructor and acts on it only when run. The radio is also
 * the Toast's Context, so run must be called on a thread with a Looper.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast.
 */
final class Radio188094ErrorRunnable implements Runnable {

	final Radio188094 outer;

	Radio188094ErrorRunnable(Radio188094 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
