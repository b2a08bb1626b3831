/*
 * Failure outcome of a track-info request, run against the activity given at construction; that
 * one activity is both the owner of the removed dialog and the Context for the toast.
 */
package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Shoutcastradio_1584003493_4726e47b75ErrorRunnable
  implements Runnable
{
  final Shoutcastradio_1584003493_4726e47b75 activity;

  Shoutcastradio_1584003493_4726e47b75ErrorRunnable(Shoutcastradio_1584003493_4726e47b75 activity)
  {
    this.activity = activity;
  }

  /**
   * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
