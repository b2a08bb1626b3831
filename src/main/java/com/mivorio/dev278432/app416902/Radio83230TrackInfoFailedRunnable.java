/*
 * Failure path of a track-info lookup: it clears dialog 3 and reports the failure with a long
 * toast, leaving the activity's track-info fields untouched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83230TrackInfoFailedRunnable implements Runnable {

    final Radio83230 radio;

    Radio83230TrackInfoFailedRunnable(Radio83230 radio) {
        this.radio = radio;
    }

    /**
     * Removes the progress dialog before the toast so that it does not stay on screen after the
     * failure.
     */
    @Override
    public final void run() {
        // dialog 3: track loading progress
        radio.removeDialog(3);
        Toast.makeText(
            radio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}
