/*
 * Removes dialog 3 from the outer Radio87542, then shows the unable_to_get_track_info string as a
 * long Toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio87542ErrorRunnable implements Runnable {
	final Radio87542 outer;

	Radio87542ErrorRunnable(Radio87542 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast
				.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
