/*
 * Failure path of a track-info request: it closes dialog 3 and shows a long toast, changing no
 * trackInfo field and not showingTrackInfo.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83189ErrorRunnable implements Runnable {
	final Radio83189 owner;

	Radio83189ErrorRunnable(Radio83189 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes the same managed dialog as the success paths, then shows a long toast.
		owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
