/*
 * Failure path of a track-info request: it removes dialog 3 and shows a long toast, with outer as
 * the Context, and leaves every trackInfo field as it was.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83210ErrorRunnable implements Runnable
{
  final Radio83210 outer;
  
  Radio83210ErrorRunnable(Radio83210 radio)
  {
    outer = radio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed and only a toast is shown. Dialog 2 is not opened.
    outer.removeDialog( 3 );
    Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
