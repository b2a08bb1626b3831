/*
 * Builds a track-info dialog for an item that has no fetched info. It keeps only the item's title
 * and description, blanks artist, album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class EmptyTrackInfoRunnable
  implements Runnable
{
  final Radio83201 radio;
  
  final AudioItem item;
  
  EmptyTrackInfoRunnable(Radio83201 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    // prepareTrackInfoDialog runs here before the fields are filled, whereas the ready listener
    // calls it after refreshTrackInfo.
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
