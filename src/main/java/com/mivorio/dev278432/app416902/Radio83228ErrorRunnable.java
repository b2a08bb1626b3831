/*
 * Runnable for Radio83228's failed track-info lookup. outer serves both as the host whose dialog
 * is removed and as the Context for the long toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83228ErrorRunnable implements Runnable {
	final Radio83228	outer;
	
	Radio83228ErrorRunnable(final Radio83228 radio) {
		super();
		this.outer = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast appears.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
