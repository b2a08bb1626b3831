package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio87721ErrorRunnable implements Runnable {
    final Radio87721 this$0;

    Radio87721ErrorRunnable(Radio87721 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
