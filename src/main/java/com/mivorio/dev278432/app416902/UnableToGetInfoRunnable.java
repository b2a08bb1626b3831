package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * Runnable that displays a warning that track info could not be retrieved.
 */
final class UnableToGetInfoRunnable implements Runnable {
   private final Radio83235 owner;

   UnableToGetInfoRunnable(Radio83235 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before the long toast is shown.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
