/*
 * Handles a failed track-info request by removing dialog 3 and showing a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

    /**
     * Runnable for handling a failure to get track info.
     */
    final class TrackInfoErrorRunnable implements Runnable {

        private final Radio154465 radio;

        TrackInfoErrorRunnable(Radio154465 activity) {
            radio = activity;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            // The activity serves as the toast's context.
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
