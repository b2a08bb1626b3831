/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class TrackErrorNotifier implements Runnable {
    final Radio90857 radio;

    TrackErrorNotifier(final Radio90857 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
