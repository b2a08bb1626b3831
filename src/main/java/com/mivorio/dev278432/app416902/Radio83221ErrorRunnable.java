/*
 * When run, it closes dialog 3 on its Radio83221 owner and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83221ErrorRunnable implements Runnable {
  final Radio83221 owner;

  Radio83221ErrorRunnable(Radio83221 radio) {
    this.owner = radio;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
