/*
 * Callback for a track info lookup on one AudioItem. It fills Radio83218's track info fields from
 * the item and the optional TrackInfo, then swaps dialog 3 for dialog 2. prepareTrackInfoDialog
 * runs here after the fields are set, whereas Radio83218ShowInfoRunnable calls it before them.
 */
package com.mivorio.dev278432.app416902;

final class Radio83218TrackInfoListener
  implements TrackInfoListener
{

  Radio83218TrackInfoListener(Radio83218 radio, AudioItem audioitem)
  {
    this.radio = radio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new track info.
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty rather than null.
    if(trackinfo != null)
    {
      radio.trackInfoArtist = trackinfo.artist;
      radio.trackInfoAlbum = trackinfo.album;
      radio.trackInfoYear = trackinfo.year;
    } else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // Shoutcast is always blank on this path, even when info was found.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoViews();
    // The flag is set before dialog 2 is shown.
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }

  final Radio83218 radio;
  final AudioItem item;
}
