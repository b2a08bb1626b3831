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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
