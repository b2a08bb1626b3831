package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83215ErrorRunnable
    implements Runnable
{

    final Radio83215 this$0;

    Radio83215ErrorRunnable(Radio83215 radio83215)
    {
        this$0 = radio83215;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
