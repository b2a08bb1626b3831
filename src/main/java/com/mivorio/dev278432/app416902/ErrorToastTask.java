/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {

		private final Radio83202 outer;

		ErrorToastTask(Radio83202 pOuter) {
			outer = pOuter;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
