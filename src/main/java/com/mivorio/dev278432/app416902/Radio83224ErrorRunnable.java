/*
 * Runnable for failed track-info lookups on Radio83224. outer is both the dialog host and the
 * Context used to build the long toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83224ErrorRunnable implements Runnable  {
    
    final Radio83224 outer;
    
    Radio83224ErrorRunnable(Radio83224 radio) {
        outer = radio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is closed before the failure toast is shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
