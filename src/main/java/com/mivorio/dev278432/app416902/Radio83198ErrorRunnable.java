/*
 * Failure path of a track-info request that closes dialog 3 and shows a long toast, leaving the
 * owner's trackInfo fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83198ErrorRunnable implements Runnable
{
    final Radio83198 owner;
    
	Radio83198ErrorRunnable(Radio83198 radio) 
	{
		owner = radio;
	}
	
	@Override
	public final void run()
    {
    	// Removes dialog 3 first, then shows a long toast instead of the info dialog.
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
