package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83241ErrorRunnable implements Runnable {

    final Radio83241        this$0;

    Radio83241ErrorRunnable(Radio83241 radio83241)
    {
        this$0 = radio83241;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed even on failure.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
