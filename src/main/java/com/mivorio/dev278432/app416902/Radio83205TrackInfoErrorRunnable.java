/*
 * Closes dialog 3 on the given Radio83205 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83205TrackInfoErrorRunnable implements Runnable {

	    final Radio83205 radio;
		
		Radio83205TrackInfoErrorRunnable(Radio83205 radio2) {
			radio = radio2;
		}
		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio,
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}

	};
