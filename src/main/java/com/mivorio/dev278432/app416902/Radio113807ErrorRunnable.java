/*
 * Runnable that reports a failed track-info fetch on the Radio113807 it holds, ending with a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio113807ErrorRunnable implements Runnable
{
	final Radio113807 radio;

	Radio113807ErrorRunnable(Radio113807 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
