/*
 * Failure path of a track-info request that removes dialog 3 and shows a long toast instead of
 * dialog 2, leaving the radio's fields unchanged.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83207ErrorRunnable
    implements Runnable
{

    final Radio83207 radio;

    Radio83207ErrorRunnable(Radio83207 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Removes dialog 3 and shows a toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
