/*
 * Runs when track info cannot be fetched: it dismisses dialog 3 and shows a long toast saying the
 * track info is unavailable.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Shoutcastradio_1621964050_e4bc468791TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1621964050_e4bc468791 outer;
	
	Shoutcastradio_1621964050_e4bc468791TrackInfoErrorRunnable(final Shoutcastradio_1621964050_e4bc468791 context) {
		outer = context;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();					
	}
}
