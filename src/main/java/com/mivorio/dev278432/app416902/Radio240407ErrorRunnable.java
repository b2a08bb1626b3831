/*
 * Keeps a Radio240407 and acts only when run. It removes dialog 3 and shows
 * unable_to_get_track_info in a long Toast, using the radio as its Context, so it must run on a
 * Looper thread.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio240407ErrorRunnable implements Runnable {

    Radio240407ErrorRunnable(Radio240407 self) {
        super();
        this.radio = self;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast.
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    final Radio240407 radio;
}
