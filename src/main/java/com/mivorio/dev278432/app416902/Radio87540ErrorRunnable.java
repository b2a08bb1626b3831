/*
 * Reports a failed track-info request on the owning Radio87540 by removing dialog 3 and showing a
 * long error toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio87540ErrorRunnable implements Runnable {
   final Radio87540 owner;

   Radio87540ErrorRunnable(Radio87540 radio) {
      this.owner = radio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
