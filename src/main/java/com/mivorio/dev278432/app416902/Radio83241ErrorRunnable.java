/*
 * Failure path of a track-info request on Radio83241: no fields are touched; it only clears dialog
 * 3 and shows a long error toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83241ErrorRunnable implements Runnable {

    final Radio83241        radio;

    Radio83241ErrorRunnable(Radio83241 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed even on failure.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
