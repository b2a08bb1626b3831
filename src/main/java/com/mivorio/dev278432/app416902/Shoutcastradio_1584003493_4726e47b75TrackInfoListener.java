/*
 * Turns one track lookup result into the activity's track dialog: it rewrites the shared info
 * fields for its AudioItem, refreshes the views, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Shoutcastradio_1584003493_4726e47b75TrackInfoListener
  implements TrackInfoListener
{
  final Shoutcastradio_1584003493_4726e47b75 activity;
  final AudioItem item;

  Shoutcastradio_1584003493_4726e47b75TrackInfoListener(Shoutcastradio_1584003493_4726e47b75 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    // The item's own title goes into infoItemTitle, while the lookup's title goes separately into
    // infoTitle.
    activity.infoItemTitle = item.title;
    // A null trackInfo clears artist, title and album to empty strings instead of keeping earlier
    // values.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoTitle = trackInfo.title;
      activity.infoAlbum = trackInfo.album;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoTitle = "";
      activity.infoAlbum = "";
    }
    // infoExtra is always emptied and infoDescription always taken from the item, whatever the
    // lookup returned.
    activity.infoExtra = "";
    activity.infoDescription = item.description;
    activity.refreshTrackInfoViews();
    // Set only after every info field is filled, and before dialog 2 is shown.
    activity.trackInfoReady = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
