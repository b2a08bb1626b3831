/*
 * Closes dialog 3 on the owning activity and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83238TrackInfoErrorTask implements Runnable
{
    Radio83238TrackInfoErrorTask(final Radio83238 activity)
    {
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Radio83238 owner;
}
