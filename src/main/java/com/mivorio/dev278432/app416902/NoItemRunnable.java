/*
 * Runnable that closes dialog 3 of the Radio83213 screen and shows a long toast saying the track
 * info could not be got.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Radio83213 radio;

    NoItemRunnable(Radio83213 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
