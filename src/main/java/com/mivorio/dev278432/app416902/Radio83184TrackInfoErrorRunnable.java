/*
 * Removes dialog 3 from the Radio83184 activity and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83184TrackInfoErrorRunnable implements Runnable {
    private final Radio83184 radio;

    Radio83184TrackInfoErrorRunnable(final Radio83184 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
