/*
 * Failure handler for Radio87539: it removes dialog 3, then shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio87539TrackInfoErrorRunnable implements Runnable {
    final Radio87539 radio;

    Radio87539TrackInfoErrorRunnable(Radio87539 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
