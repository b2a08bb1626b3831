/*
 * A Runnable that removes dialog 3 and shows a long toast reporting that track info could not be
 * obtained.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Radio83196 radio;

    TrackInfoFailedTask(final Radio83196 _radio) {
        radio = _radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
