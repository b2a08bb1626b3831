/*
 * When run, closes dialog id 3 on the Radio188209 it holds and shows unable_to_get_track_info as a
 * long Toast, with the radio as the Context. It must run on a Looper thread.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio188209ErrorRunnable implements Runnable
{
   final Radio188209 radio;

   Radio188209ErrorRunnable(Radio188209 radio)
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
