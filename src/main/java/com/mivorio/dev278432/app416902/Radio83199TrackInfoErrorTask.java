package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * Displays an error message if track info can't be retrieved.
 */
final class Radio83199TrackInfoErrorTask implements Runnable
{
	Radio83199TrackInfoErrorTask(Radio83199 radio)
	{
		this.radio = radio;
	}
	
	@Override public final void run()
	{
		// Dialog 3 is removed and only a toast follows; no dialog is shown.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio83199 radio;
}
