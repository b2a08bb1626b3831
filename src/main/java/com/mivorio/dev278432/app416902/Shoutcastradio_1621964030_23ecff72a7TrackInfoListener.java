package com.mivorio.dev278432.app416902;

/**
 * Fills the activity's track fields for one audio item from the lookup result, then swaps dialog 3
 * for dialog 2.
 */
final class Shoutcastradio_1621964030_23ecff72a7TrackInfoListener implements TrackInfoListener {
  final Shoutcastradio_1621964030_23ecff72a7 this$0;
  final AudioItem item;

  Shoutcastradio_1621964030_23ecff72a7TrackInfoListener(Shoutcastradio_1621964030_23ecff72a7 paramShoutcastradio_1621964030_23ecff72a7, AudioItem paramAudioItem) {
    this.this$0 = paramShoutcastradio_1621964030_23ecff72a7;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoLoading();
    // Title and description always come from the item, never from the track info.
    this.this$0.trackInfoTitle = this.item.title;
    // A null result still counts as loaded; empty strings replace any artist, album and year left
    // from the previous item.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
