/*
 * Keeps a Radio83178 and, only when run, closes dialog 3 on it and shows unable_to_get_track_info
 * as a long Toast with the radio as Context. It must run on a thread with a Looper.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83178ErrorRunnable
  implements Runnable
{
  final Radio83178 radio;

  Radio83178ErrorRunnable(Radio83178 radio)
  {
    this.radio = radio;
  }

  /**
   * Closes dialog 3 and shows a toast instead.
   */
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
