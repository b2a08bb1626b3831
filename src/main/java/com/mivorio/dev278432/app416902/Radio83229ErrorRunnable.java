/*
 * Failure step for Radio83229's track-info lookup: it closes dialog 3, then shows a long toast
 * from the unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83229ErrorRunnable implements Runnable {
   final Radio83229 radio;

   Radio83229ErrorRunnable(Radio83229 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
