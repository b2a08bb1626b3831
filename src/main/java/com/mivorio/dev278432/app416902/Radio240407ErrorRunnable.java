package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio240407ErrorRunnable implements Runnable {

    Radio240407ErrorRunnable(Radio240407 self) {
        super();
        PostExecuteHandler = self;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast.
        PostExecuteHandler.removeDialog(3);
        Toast toast = Toast.makeText(PostExecuteHandler, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    final Radio240407 PostExecuteHandler;
}
