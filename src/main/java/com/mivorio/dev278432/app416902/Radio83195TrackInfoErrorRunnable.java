/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, on the owner
 * activity.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83195TrackInfoErrorRunnable implements Runnable {

    final Radio83195 owner;

    Radio83195TrackInfoErrorRunnable(Radio83195 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

}
