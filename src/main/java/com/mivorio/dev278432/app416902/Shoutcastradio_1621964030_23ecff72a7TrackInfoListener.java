/*
 * Callback for a track lookup on one AudioItem. It writes into the radio activity's shared
 * trackInfo fields, so each call assigns every field whatever the result, and only then refreshes
 * the views and sets showingTrackInfo before dialog 2 opens.
 */
package com.mivorio.dev278432.app416902;

/**
 * Fills the activity's track fields for one audio item from the lookup result, then swaps dialog 3
 * for dialog 2.
 */
final class Shoutcastradio_1621964030_23ecff72a7TrackInfoListener implements TrackInfoListener {
  final Shoutcastradio_1621964030_23ecff72a7 radio;
  final AudioItem item;

  Shoutcastradio_1621964030_23ecff72a7TrackInfoListener(Shoutcastradio_1621964030_23ecff72a7 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    this.radio.stopTrackInfoLoading();
    // Title and description always come from the item, never from the track info.
    this.radio.trackInfoTitle = this.item.title;
    // A null result still counts as loaded; empty strings replace any artist, album and year left
    // from the previous item.
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // trackInfoShoutcast is never taken from the result and is always emptied here.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    // Here prepareTrackInfoDialog runs after the fields are filled and the flag is set, the
    // reverse of the fallback runnable.
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
