/*
 * Removes dialog 3 from the Radio87721, then shows the unable_to_get_track_info string as a long
 * Toast with the activity as Context.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio87721ErrorRunnable implements Runnable {
    final Radio87721 radio;

    Radio87721ErrorRunnable(Radio87721 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
