/*
 * Failure path that removes dialog 3 and shows a long toast, using owner as the toast's Context;
 * no track-info field or flag changes.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83190ErrorRunnable implements Runnable {

	Radio83190ErrorRunnable(Radio83190 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast
				.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	private final Radio83190 owner;
}
