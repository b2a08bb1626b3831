/*
 * Runnable bound to one radio activity, which serves both as the owner of the removed dialog and
 * as the Context the toast is shown in; it keeps no other state.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and shows a long toast instead of the track dialog.
 */
final class Shoutcastradio_1621963724_8e82ba6249ErrorRunnable
  implements Runnable {
  final Shoutcastradio_1621963724_8e82ba6249 radio;

  Shoutcastradio_1621963724_8e82ba6249ErrorRunnable(Shoutcastradio_1621963724_8e82ba6249 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
