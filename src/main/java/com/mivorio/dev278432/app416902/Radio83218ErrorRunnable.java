/*
 * When run, it closes dialog 3 on the Radio83218 it holds and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83218ErrorRunnable
  implements Runnable
{

  Radio83218ErrorRunnable(Radio83218 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio83218 radio;
}
