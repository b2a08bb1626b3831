package com.mivorio.dev278432.app416902;

/**
 * Fills the activity's track fields for one audio item from the lookup result, then swaps dialog 3
 * for dialog 2.
 */
final class Shoutcastradio_1621963724_8e82ba6249$16 implements TrackInfoListener {
  final Shoutcastradio_1621963724_8e82ba6249 this$0;
  final AudioItem item;

  Shoutcastradio_1621963724_8e82ba6249$16(Shoutcastradio_1621963724_8e82ba6249 paramShoutcastradio_1621963724_8e82ba6249, AudioItem paramAudioItem) {
    this.this$0 = paramShoutcastradio_1621963724_8e82ba6249;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Shoutcastradio_1621963724_8e82ba6249.access$5200(this.this$0);
    // Title and description always come from the item, never from the track info.
    this.this$0.trackTitle = this.item.title;
    // A null result still counts as loaded; empty strings replace any artist, album and genre left
    // from the previous item.
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.item.description;
    Shoutcastradio_1621963724_8e82ba6249.access$5000(this.this$0);
    this.this$0.trackInfoLoaded = true;
    Shoutcastradio_1621963724_8e82ba6249.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
