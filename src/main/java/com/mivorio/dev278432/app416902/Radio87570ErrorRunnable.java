package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio87570ErrorRunnable
	implements Runnable
{
	final Radio87570 this$0;

	Radio87570ErrorRunnable(Radio87570 radio87570)
	{
		this$0 = radio87570;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is removed first, so it does not stay open behind the message.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
