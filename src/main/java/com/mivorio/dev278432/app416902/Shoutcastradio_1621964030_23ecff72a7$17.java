package com.mivorio.dev278432.app416902;

/**
 * Fallback that shows the track dialog with only the item's own title and description.
 */
final class Shoutcastradio_1621964030_23ecff72a7$17
  implements Runnable
{
  final Shoutcastradio_1621964030_23ecff72a7 this$0;
  final AudioItem item;

  Shoutcastradio_1621964030_23ecff72a7$17(Shoutcastradio_1621964030_23ecff72a7 paramShoutcastradio_1621964030_23ecff72a7, AudioItem paramAudioItem)
  {
    this.this$0 = paramShoutcastradio_1621964030_23ecff72a7;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Shoutcastradio_1621964030_23ecff72a7.access$5200(this.this$0);
    // Unlike the listener path, access$5400 runs here before the fields are filled and before
    // trackInfoLoaded is set.
    Shoutcastradio_1621964030_23ecff72a7.access$5400(this.this$0);
    this.this$0.trackTitle = this.item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.item.description;
    Shoutcastradio_1621964030_23ecff72a7.access$5000(this.this$0);
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
