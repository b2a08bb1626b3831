/*
 * Failure path of a track-info request that removes dialog 3 and shows a long toast, without
 * touching the owner's mTrackInfo fields.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83208ErrorRunnable
    implements Runnable
{
    final Radio83208 owner;
    
    Radio83208ErrorRunnable(Radio83208 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
