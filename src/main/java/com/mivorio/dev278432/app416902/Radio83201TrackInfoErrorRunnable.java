/*
 * Removes dialog 3 from Radio83201 and shows the unable_to_get_track_info toast; a duration of 1
 * equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83201TrackInfoErrorRunnable
  implements Runnable
{
  final Radio83201 radio;
  
  Radio83201TrackInfoErrorRunnable(Radio83201 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
