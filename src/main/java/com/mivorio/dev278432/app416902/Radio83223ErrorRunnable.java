/*
 * Failure step posted to Radio83223: it removes the progress dialog with id 3, then shows a long
 * toast from the unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83223ErrorRunnable implements Runnable {
    final Radio83223 radio;

    Radio83223ErrorRunnable(Radio83223 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
