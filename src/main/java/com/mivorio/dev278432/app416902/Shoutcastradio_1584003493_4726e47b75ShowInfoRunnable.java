/*
 * Fallback for the activity's track dialog that needs no lookup result: everything it shows comes
 * from the AudioItem captured at construction.
 */
package com.mivorio.dev278432.app416902;

final class Shoutcastradio_1584003493_4726e47b75ShowInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1584003493_4726e47b75 activity;
  final AudioItem item;

  Shoutcastradio_1584003493_4726e47b75ShowInfoRunnable(Shoutcastradio_1584003493_4726e47b75 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Shows dialog 2 with only the item's title and description, clearing the track fields to empty
   * strings.
   */
  @Override
  public final void run()
  {
    // Dialog 3 is removed first, so it is already gone when dialog 2 opens at the end.
    activity.removeDialog(3);
    activity.clearTrackInfo();
    // Called here before the info fields are filled, whereas the track-info listener calls it
    // after trackInfoReady is set.
    activity.prepareTrackInfoDialog();
    activity.infoItemTitle = item.title;
    activity.infoArtist = "";
    activity.infoTitle = "";
    activity.infoAlbum = "";
    activity.infoExtra = "";
    activity.infoDescription = item.description;
    activity.refreshTrackInfoViews();
    // Set after the fields are filled, as in the track-info callback.
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
