package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83229$18 implements Runnable {
   final Radio83229 radio;

   Radio83229$18(Radio83229 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
