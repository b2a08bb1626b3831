/*
 * Removes dialog 3 from the owning Radio87541, then shows the unable_to_get_track_info string as a
 * long Toast with the owner as Context.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio87541ErrorRunnable
    implements Runnable
{
    Radio87541ErrorRunnable(Radio87541 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
	final Radio87541 owner;
}
