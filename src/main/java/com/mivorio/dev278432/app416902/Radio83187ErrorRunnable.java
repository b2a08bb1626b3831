/*
 * Holds the Radio83187 passed in as owner and acts only when run, using it for removeDialog(3) and
 * as the Toast's Context. It must run on a Looper thread.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a message when track info cannot be fetched.
 */
final class Radio83187ErrorRunnable
    implements Runnable
{

    Radio83187ErrorRunnable(Radio83187 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio83187 owner;
}
