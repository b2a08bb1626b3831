/*
 * Removes dialog 3 from the Radio87570, then shows the unable_to_get_track_info string as a long
 * Toast with the activity as Context.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio87570ErrorRunnable
	implements Runnable
{
	final Radio87570 radio;

	Radio87570ErrorRunnable(Radio87570 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Dialog 3 is removed first, so it does not stay open behind the message.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
