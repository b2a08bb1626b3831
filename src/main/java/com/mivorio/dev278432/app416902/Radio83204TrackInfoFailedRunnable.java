/*
 * Handles a failed track info lookup for Radio83204: it dismisses dialog 3 and shows a long
 * unable_to_get_track_info toast, changing no track fields.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83204TrackInfoFailedRunnable implements Runnable {
    final Radio83204 own;
    
    Radio83204TrackInfoFailedRunnable(Radio83204 activity){
        own=activity;
    }
    
    
    @Override
    public final void run()
    {
        own.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; the text is a string resource.
        Toast.makeText(own, com.mivorio.dev278432.app416902.R.string.unable_to_get_track_info, 1).show();
    }

}
