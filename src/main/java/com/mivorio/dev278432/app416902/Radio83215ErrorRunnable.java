/*
 * When run, it closes dialog 3 on the Radio83215 it holds and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83215ErrorRunnable
    implements Runnable
{

    final Radio83215 radio;

    Radio83215ErrorRunnable(Radio83215 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
