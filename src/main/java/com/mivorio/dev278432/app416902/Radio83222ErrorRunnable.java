/*
 * Runnable posted for Radio83222. Its single step uses owner twice: as the host whose dialog 3 is
 * removed, and as the Context for the long toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * The fallback when track info can't be fetched: it removes dialog 3 and shows a toast without
 * changing any track-info fields.
 */
final class Radio83222ErrorRunnable implements Runnable {

	final Radio83222 owner;
	
	Radio83222ErrorRunnable(Radio83222 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();

	}

}
