/*
 * Removes dialog 3 from radio and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Radio168895 radio;
	
	TrackInfoFailedRunnable(Radio168895 radio)
	{
		this.radio = radio;
	}
	
	@Override public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
