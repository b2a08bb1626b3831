/*
 * Holds the Radio83181 given to its constructor and uses it only when run, both for
 * removeDialog(3) and as the Toast's Context. For that reason run must execute on a Looper thread.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Radio83181ErrorRunnable implements Runnable {
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    Radio83181ErrorRunnable(Radio83181 radio) {
        super();
        this.radio = radio;

    }
    final Radio83181 radio;
}
