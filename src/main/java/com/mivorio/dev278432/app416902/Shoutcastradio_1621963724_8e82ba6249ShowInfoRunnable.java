/*
 * Builds the track dialog for one AudioItem when no lookup result is available: it resets the
 * radio activity's shared track fields from the item alone, refreshes the views, flags the info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev278432.app416902;

/**
 * Fallback that shows the track dialog with only the item's own title and description.
 */
final class Shoutcastradio_1621963724_8e82ba6249ShowInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1621963724_8e82ba6249 radio;
  final AudioItem item;

  Shoutcastradio_1621963724_8e82ba6249ShowInfoRunnable(Shoutcastradio_1621963724_8e82ba6249 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // stopTrackInfoLoading runs right after dialog 3 is removed, the same as in the listener path.
    this.radio.stopTrackInfoLoading();
    // Unlike the listener path, prepareTrackInfoDialog runs here before the fields are filled and before
    // showingTrackInfo is set.
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
