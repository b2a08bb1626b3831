package com.mivorio.dev278432.app416902;

/**
 * Fills the activity's track fields for one audio item from the lookup result, then swaps dialog 3
 * for dialog 2.
 */
final class Shoutcastradio_1621964030_23ecff72a7TrackInfoListener implements TrackInfoListener {
  final Shoutcastradio_1621964030_23ecff72a7 radio;
  final AudioItem item;

  Shoutcastradio_1621964030_23ecff72a7TrackInfoListener(Shoutcastradio_1621964030_23ecff72a7 paramShoutcastradio_1621964030_23ecff72a7, AudioItem paramAudioItem) {
    this.radio = paramShoutcastradio_1621964030_23ecff72a7;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.stopTrackInfoLoading();
    // Title and description always come from the item, never from the track info.
    this.radio.trackInfoTitle = this.item.title;
    // A null result still counts as loaded; empty strings replace any artist, album and year left
    // from the previous item.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
