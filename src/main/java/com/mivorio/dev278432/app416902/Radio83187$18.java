package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a message when track info cannot be fetched.
 */
final class Radio83187$18
    implements Runnable
{

    Radio83187$18(Radio83187 radio83187)
    {
        owner = radio83187;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio83187 owner;
}
