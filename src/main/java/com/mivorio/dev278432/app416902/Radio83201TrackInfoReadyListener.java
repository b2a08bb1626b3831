/*
 * Receives fetched TrackInfo for an item, removes dialog 3, fills Radio83201's track-info fields,
 * and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev278432.app416902;

final class Radio83201TrackInfoReadyListener
  implements TrackInfoListener
{
  final Radio83201 radio;
  
  final AudioItem item;
  
  Radio83201TrackInfoReadyListener(Radio83201 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // A null TrackInfo still shows the dialog, with the item's title and description and a blank
    // artist, album and year.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfo();
    this.radio.showingTrackInfo = true;
    // Called once the fields are set and refreshed, just before showDialog(2).
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
