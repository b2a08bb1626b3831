/*
 * Failure path of a track-info request: it drops dialog 3 and reports the failure with a long
 * toast instead of opening dialog 2, leaving the shared fields untouched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83192ErrorRunnable
implements Runnable {
    Radio83192ErrorRunnable(Radio83192 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The toast is shown after removing dialog 3.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio83192 radio;
}
