/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Radio83231 radio;

    ShowTrackInfoError(Radio83231 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // dialog 3 is the "getting track info" progress dialog
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
