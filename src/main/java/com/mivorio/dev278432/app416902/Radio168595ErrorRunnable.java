/*
 * A Runnable bound to one Radio168595; each run removes dialog 3 on that activity, then shows a
 * long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio168595ErrorRunnable implements Runnable
{
	final Radio168595 outer;

	Radio168595ErrorRunnable(Radio168595 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
