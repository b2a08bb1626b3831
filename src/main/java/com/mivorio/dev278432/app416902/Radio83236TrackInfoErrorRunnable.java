/*
 * Failure runnable for Radio83236: it removes dialog 3 and then shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83236TrackInfoErrorRunnable implements Runnable
{
   final Radio83236 radio;

   Radio83236TrackInfoErrorRunnable(Radio83236 radio)
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      // Unlike the success paths, pending state is not cleared here.
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
