/*
 * When run, this dismisses dialog 3 on the owner and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83244ErrorRunnable implements Runnable {
  final Radio83244 owner;

  Radio83244ErrorRunnable(Radio83244 radio) {
    owner = radio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
