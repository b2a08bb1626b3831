/*
 * Runnable that opens dialog 2 for one item without lookup data. It removes dialog 3 and calls
 * resetTrackInfoState and prepareTrackInfoDialog before writing outer's shared fields. It then
 * refreshes the views and sets showingTrackInfo just before showDialog(2).
 */
package com.mivorio.dev278432.app416902;

final class Radio83210ShowInfoRunnable implements Runnable
{
  final Radio83210 outer;
  final AudioItem item;

  Radio83210ShowInfoRunnable(Radio83210 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // The same display as the track-info listener, but artist, album and year are always blank.
    outer.removeDialog( 3 );
    outer.resetTrackInfoState();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog( 2 );
  }
}
