/*
 * Runs when a track-info request fails on Radio83239: it removes dialog 3, then shows a long error
 * toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83239ErrorRunnable implements Runnable
{
	final Radio83239 radio;
    
    Radio83239ErrorRunnable(Radio83239 radio)
    {
        super();
		this.radio = radio;
    }
    
	@Override
	public final void run()
    {
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
