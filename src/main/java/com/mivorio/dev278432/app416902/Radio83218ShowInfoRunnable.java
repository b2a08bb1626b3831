/*
 * Runnable that shows dialog 2 on a Radio83218 with only an AudioItem's title and description,
 * after closing dialog 3 and resetting the track info state.
 */
package com.mivorio.dev278432.app416902;

final class Radio83218ShowInfoRunnable
  implements Runnable
{

  Radio83218ShowInfoRunnable(Radio83218 radio, AudioItem audioitem)
  {
    this.radio = radio;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    // This runs before the fields are filled, and artist, album and year are always left empty
    // here.
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The views are refreshed once all six fields hold this item's values.
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  final Radio83218 radio;
  final AudioItem item;
}
