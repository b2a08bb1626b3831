package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83208$18
    implements Runnable
{
    final Radio83208 owner;
    
    Radio83208$18(Radio83208 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
